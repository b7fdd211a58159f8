/*
 * Shows the login landing screen: a themed picture, login and register buttons that need a
 * network, a skip button, and a child fragment for third-party logins. Login and register both
 * replace the activity's container with CellphoneLoginFragment, told apart by action_type 1 or 2.
 * Skip opens NicknameEditFragment with type 4. Each of these goes on the back stack, so Back
 * returns here. Activity results for third-party logins arrive at this fragment and are handed to
 * its child fragments.
 */
package com.netease.cloudmusic.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends TrackedFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView link = (TextView) view.findViewById(R.id.link);
        TextView linkDesc = (TextView) view.findViewById(R.id.linkDesc);
        TextView loginBtn = (TextView) view.findViewById(R.id.login);
        TextView registerBtn = (TextView) view.findViewById(R.id.register);
        TextView skipBtn = (TextView) view.findViewById(R.id.skip);

        final LoginActivity activity = (LoginActivity) getActivity();
        final FragmentManager fm = getFragmentManager();

        // Day mode uses the fixed colors as they are. Night mode maps each color through the theme
        // manager and tints both button drawables with the mapped selected color.
        final ThemeResourceManager manager = ThemeResourceManager.getInstance();
        boolean night = manager.isNightMode();
        int titleColor = 0xFF333333;
        int secondTextColor = 0xFF999999;
        int selectedColor = 0xFFCE3D3E;
        StateListDrawable loginDrawable = SelectorDrawables.createStateDrawable(R.drawable.login_btn_start_prs, 0, 0, R.drawable.login_btn_start);
        // A second drawable from the same constant state, so each button has its own instance and
        // keeps its own pressed state.
        StateListDrawable registerDrawable = (StateListDrawable) loginDrawable.getConstantState().newDrawable();
        if (night) {
            titleColor = manager.getThemeColor(0xFF333333);
            secondTextColor = manager.getThemeColor(0xFF999999);
            selectedColor = manager.getThemeColor(0xFFCE3D3E);
            manager.getThemeColor(0xFF888888);
            ThemeUtils.tintDrawable(loginDrawable, selectedColor);
            ThemeUtils.tintDrawable(registerDrawable, selectedColor);
        } else {
            // Only day mode sets a white background; night mode keeps the layout's own background.
            view.setBackgroundColor(Color.WHITE);
        }

        ColorStateList loginDrawableColors = SelectorDrawables.createColorStateList(Color.WHITE, 0, selectedColor);
        ColorStateList registerDrawableColors = SelectorDrawables.createColorStateList(Color.WHITE, 0, selectedColor);

        image.setImageResource(night ? R.drawable.login_bg_night : R.drawable.login_bg);
        link.setTextColor(titleColor);
        linkDesc.setTextColor(secondTextColor);

        loginBtn.setBackgroundDrawable(loginDrawable);
        loginBtn.setTextColor(loginDrawableColors);
        registerBtn.setBackgroundDrawable(registerDrawable);
        registerBtn.setTextColor(registerDrawableColors);
        activity.hideToolbar();
        activity.setFullScreen(true);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("a121");
                // When offline, a toast is shown and the screen stays as it is.
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    PlaybackDialogs.showToastRes(activity, R.string.noNetwork);
                } else {
                    Bundle args = new Bundle();
                    args.putInt("action_type", 1);
                    // commitAllowingStateLoss does not throw if the activity has already saved its
                    // state, though the change may then be lost on restore.
                    fm.beginTransaction().replace(R.id.container, Fragment.instantiate(activity, CellphoneLoginFragment.class.getName(), args)).addToBackStack(null).commitAllowingStateLoss();
                    // Only for anonymous users, the login click also logs a JSON event with type
                    // anonymousphone.
                    if (NeteaseMusicUtils.isAnonymousUser()) {
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("type", "anonymousphone");
                            LogWriter.logJson("click", jo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("a122");
                if (!NeteaseMusicUtils.isNetworkAvailable())
                    PlaybackDialogs.showToastRes(activity, R.string.noNetwork);
                else {
                    Bundle args = new Bundle();
                    args.putInt("action_type", 2);
                    fm.beginTransaction().replace(R.id.container, Fragment.instantiate(activity, CellphoneLoginFragment.class.getName(), args)).addToBackStack(null).commitAllowingStateLoss();
                }
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("type", 4);
                // Skip works offline and uses plain commit, which throws if the activity has
                // already saved its state.
                fm.beginTransaction().replace(R.id.container, Fragment.instantiate(activity, NicknameEditFragment.class.getName(), args)).addToBackStack(null).commit();
            }
        });

        Bundle args = new Bundle();
        args.putInt("type", 1);
        // Placing the third-party login view in the child fragment manager ties it to this
        // fragment's lifecycle and lets onActivityResult reach it.
        getChildFragmentManager().beginTransaction().replace(R.id.externalLogin, Fragment.instantiate(activity, ExternalLoginFragment.class.getName(), args)).commit();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results of third-party logins are passed on to the child fragments
        if (requestCode == 11101 || requestCode == AnonymousLoginHelper.REQUEST_CODE) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            int size = fragments.size();
            for (int i = 0; i < size; i++) {
                Fragment fragment = fragments.get(i);
                // getFragments can hold null slots for removed fragments, so those are skipped.
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

}
