/*
 * Shows an artist ranking chart whose kind is chosen by billboardType. Inside
 * ArtistBillboardActivity the type comes from the fragment arguments. Elsewhere, loadData lets an
 * intent extra of 6 or 7 override both the type and the adapter's mode. loadProfiles fetches a
 * chart only for types 1 to 4 and returns null for any other type, including 6 and 7.
 */
package com.netease.cloudmusic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.ArtistBillboardActivity;
import com.netease.cloudmusic.activity.UserBillboardActivity;
import com.netease.cloudmusic.adapter.ArtistToplistAdapter;
import com.netease.cloudmusic.adapter.ProfileRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.AnchorTipDialog;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.List;

public class ArtistBillboardFragment extends BaseBillboardFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only an ArtistBillboardActivity host with arguments sets the type, and a missing extra
        // defaults to 1.
        if (getActivity() != null && getActivity() instanceof ArtistBillboardActivity && getArguments() != null) {
            billboardType = getArguments().getInt(UserBillboardActivity.billboardTypeExtra, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() != null && getActivity() instanceof ArtistBillboardActivity) {
            // Loads at once only for type 1 on the first tab; other charts wait for their own
            // load.
            if (billboardType == 1 && ((ArtistBillboardActivity) getActivity()).getCurrentTab() == 0) {
                reload(null);
            }
        }

        if (billboardType == 1) {
            // Page view for type 1 is logged with the first entry of the newMusicType array.
            LogWriter.logWithType(null, "page", new Object[] { "type", "toplist", "value", getResources().getStringArray(R.array.newMusicType)[0] });
        }

        return result;
    }

    @Override
    void onInfoClick(android.view.View view) {
        // The info tip is shown only for types 1 to 4; any other type ignores the click.
        switch (billboardType) {
            case 1:
            case 2:
            case 3:
            case 4:
                new AnchorTipDialog(getActivity(), view, R.string.artisitBillboardInfo).show();
                break;
        }
    }

    @Override
    public void loadData(Bundle args) {
        if (getActivity() instanceof ArtistBillboardActivity) {
            list.loadData();
        } else {
            Intent intent = getActivity().getIntent();
            int intentValue = intent.getIntExtra(UserBillboardActivity.billboardTypeExtra, -1);
            // The default of -1 means a missing extra leaves the type unchanged; only 6 or 7
            // replace it.
            if (intentValue == 6 || intentValue == 7) {
                adapter.setMode(billboardType = intentValue);
            }
            list.loadData();
        }
    }

    @Override
    List<Profile> loadProfiles() {
        List<Profile> data = null;
        switch (billboardType) {

            case 1:
            case 2:
            case 3:
            case 4:
                data = ApiClient.getInstance().getArtistToplist(billboardType, pageValue);
                break;
        }

        return data;
    }

    @Override
    ProfileRankAdapter createAdapter() {
        // Also stores the adapter in the field that loadData later uses to change its mode.
        return adapter = new ArtistToplistAdapter(getActivity(), billboardType);
    }


}
