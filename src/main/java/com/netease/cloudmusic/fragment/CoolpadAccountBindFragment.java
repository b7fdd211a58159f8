package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

/**
 * Shown by CoolpadLoginFragment when the Coolpad account that just logged in has no music account
 * yet: binding it (LoginActivity.bindAccount) finishes the login, or the user logs in with another
 * account instead.
 */
public class CoolpadAccountBindFragment extends BaseFragment {
    private TextView accountNameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coolpad_account_bind, container, false);
        accountNameView = (TextView) view.findViewById(R.id.coolpadAccountName);
        view.findViewById(R.id.bindCoolpadAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
                } else {
                    ((LoginActivity) getActivity()).bindAccount();
                }
            }
        });
        view.findViewById(R.id.loginWithOtherAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.container,
                        Fragment.instantiate(getActivity(), LoginFragment.class.getName())).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        return view;
    }

    /**
     * The account's name arrives after this page is shown, so it is read again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ExternalUserInfo account = ((LoginActivity) getActivity()).getExternalUserInfo();
        if (account != null && account.getNickname() != null) {
            accountNameView.setText(getString(R.string.coolpadAccountName, account.getNickname()));
        } else {
            accountNameView.setText(R.string.coolpadAccountUnbound);
        }
    }

    @Override
    protected void loadData(Bundle args) {
    }
}
