package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

/**
 * Shows the scan start screen with three buttons: scan everything, choose folders to scan, or open
 * scan settings. onClick logs an event for each button before acting on it. A full scan clears any
 * saved custom folders, pops this screen and starts scanning; the other two add
 * LocalMusicCustomScanFragment or LocalMusicScanSettingFragment on top in the local music
 * container. The activity title is swapped once the activity is created and restored when the
 * fragment detaches.
 */
public class LocalMusicScanFragment extends BaseFragment implements View.OnClickListener {

    private CharSequence originalTitle;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is kept before it is replaced so onDetach can restore it.
        originalTitle = getActivity().getTitle();
        getActivity().setTitle(R.string.headerTitleLocalMusicScan);
    }

    public void onDetach() {
        super.onDetach();
        getActivity().setTitle(originalTitle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_localmusic_scan_ready, container, false);
        applyBackground(view);
        View allScanBtn = view.findViewById(R.id.localmusicScanAllBtn);
        allScanBtn.setBackgroundDrawable(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.local_scan_btn_red, R.drawable.local_scan_btn_red_prs, 0, 0));
        allScanBtn.setOnClickListener(this);
        ThemeUtils.tintDrawable(allScanBtn.getBackground(), getThemeManager().getThemeColor());
        View customScanBtn = view.findViewById(R.id.localmusicScanCustomBtn);
        customScanBtn.setBackgroundDrawable(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.local_scan_btn, R.drawable.local_scan_btn_prs, 0, 0));
        customScanBtn.setOnClickListener(this);
        CustomThemeTextView settingScanBtn = (CustomThemeTextView) view.findViewById(R.id.localmusicScanSettingBtn);
        settingScanBtn.setTextColorOriginal(NeteaseMusicUtils.createColorStateList(getActivity(), 0xff666666, 0xff444444, 0xffcccccc));
        settingScanBtn.setCompoundDrawablesWithIntrinsicBounds(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.local_scan_icn_set, R.drawable.local_scan_icn_set_prs, -1, R.drawable.local_scan_icn_set_dis), null, null, null);
        settingScanBtn.setOnClickListener(this);
        return view;
    }

    public void onClick(View v) {
        String fragment;
        switch (v.getId()) {
            case R.id.localmusicScanAllBtn:
                LogWriter.logEvent("d1391");
                // The custom folders saved by the custom scan screen are cleared before the full
                // scan starts.
                AppPreferences.clearCustomScanFolders();
                // This screen is popped first, then the scan is opened.
                getActivity().getSupportFragmentManager().popBackStack();
                FragmentStatusBar.openScan((BaseActivity) getActivity());
                break;
            case R.id.localmusicScanCustomBtn:
                LogWriter.logEvent("d1397");
                fragment = LocalMusicCustomScanFragment.class.getName();
                // The custom screen is added on top with a back-stack entry, so back returns here;
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // is saved.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, Fragment.instantiate(getActivity(), fragment,
                        null), "LocalMusicListScanCustomFragmentTag").addToBackStack(null).commitAllowingStateLoss();
                break;
            case R.id.localmusicScanSettingBtn:
                LogWriter.logEvent("d1394");
                fragment = LocalMusicScanSettingFragment.class.getName();
                // Settings open the same way as the custom screen, above this one and with a
                // back-stack entry.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.localMusicContainer, Fragment.instantiate(getActivity(), fragment,
                        null), "LocalMusicListScanSettingFragmentTag").addToBackStack(null).commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    protected void loadData(Bundle savedData) {
    }

    public boolean isTabPage() {
        return true;
    }

}
