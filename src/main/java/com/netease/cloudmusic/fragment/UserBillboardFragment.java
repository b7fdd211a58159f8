/*
 * Shows a ranked list of user profiles whose source depends on billboardType. loadData reads the
 * type from the activity intent and starts the list, loadProfiles picks the hot-user or new-user
 * API, and onInfoClick opens a subject page or an anchored tip dialog for those same two types.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.View;

import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.adapter.ProfileRankAdapter;
import com.netease.cloudmusic.adapter.UserToplistAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.ui.AnchorTipDialog;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.List;

public class UserBillboardFragment extends BaseBillboardFragment {

    @Override
    public void loadData(Bundle bundle) {
        // The intent extra overrides billboardType, and the current value is the default when the
        // extra is missing.
        billboardType = getActivity().getIntent() != null ? getActivity().getIntent().getIntExtra(BILLBOARD_TYPE_KEY, billboardType) : billboardType;
        list.loadData();
    }

    @Override
    List<Profile> loadProfiles() {
        List<Profile> list = null;
        // Each of the two types asks for 100 profiles from offset 0; any other type returns null.
        switch (billboardType) {
            case 6:
                list = ApiClient.getInstance().getHotUserBillboard(100, 0, null, pageValue);
                break;
            case 7:
                list = ApiClient.getInstance().getNewUserBillboard(100, 0, null, pageValue);
                break;
            default:
        }
        return list;
    }

    @Override
    void onInfoClick(View v) {
        // Types other than 6 and 7 do nothing on an info click.
        switch (billboardType) {
            case 6:
                LogWriter.logEvent("c535");
                SubjectActivity.start(getActivity(), 201002L, "");
                break;
            case 7:
                new AnchorTipDialog(getActivity(), v, R.string.userNewUserInfo).show();
                break;
            default:
        }
    }

    @Override
    ProfileRankAdapter createAdapter() {
        adapter = new UserToplistAdapter(getActivity(), billboardType);
        return adapter;
    }
}
