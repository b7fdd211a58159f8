/*
 * Login screen that signs in through the external AccountClient or as a guest, plus a broadcast
 * receiver that tears down session state when that account logs out. The start button runs
 * AccountClient.login, stores the returned uid on LoginActivity, and CheckLoginStatusTask asks the
 * server about that uid. Status 200 finishes login, -1 opens CoolpadAccountBindFragment, and
 * anything else shows an error. The try button runs GuestLoginTask and opens MainActivity on
 * success. getActivity() is cast to LoginActivity, so the fragment must be hosted by one.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.abtest.AbTestManager;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.service.LocalMusicMatchService;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.PushService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.GuestLoginTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.List;

public class CoolpadLoginFragment extends TrackedFragment {

    /**
     * The logout action clears local session state and relaunches MainActivity if it is running.
     * Any other action relaunches only when no one is logged in or the user is a guest.
     */
    public static class CoolpadAccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zalrelor.uac.LOGOUT".equals(intent.getAction())) {
                // Stop any running local music import
                List<Thread> importThreads = ((List<Thread>)SessionManager.getInstance().get("importThreadsKey"));
                if (importThreads != null) {
                    for (Thread importThread : importThreads) {
                        importThread.interrupt();
                    }
                }
                AbTestManager.getInstance().reset();
                DeviceUtils.showNotification(context);
                SessionManager.getInstance().remove("importState");
                PlayService.clearSongUrlCacheStatic();
                NeteaseMusicUtils.cancelNotification(-1004);
                context.stopService(new Intent(context, PushService.class));
                // The cookie store is cleared before ApiRequest.initCookies runs, so the cookies
                // it sets up start from an empty store.
                PersistentCookieStore.getInstance().clear();
                ApiRequest.initCookies();
                LocalMusicMatchService.getMatchPreferences().edit().clear().apply();
                LocalMusicMatchService.getMatchCachePreferences().edit().clear().apply();
                AppPreferences.getPreferences().edit().remove("starMusicIdCheckPoint").apply();
                Profile.clearStarMusicIds();
                relaunchMainIfRunning(context);
            } else {
                if (!NeteaseMusicUtils.isLoggedIn() || NeteaseMusicUtils.isGuestUser()) {
                    relaunchMainIfRunning(context);
                }
            }
        }

        /**
         * Since API 21, getRunningTasks returns only the caller's own tasks, which still includes
         * this app's MainActivity. NEW_TASK is required to start an activity from a receiver
         * context. SINGLE_TOP with CLEAR_TOP hands the appExit intent to the existing MainActivity
         * instead of stacking a new one.
         */
        private void relaunchMainIfRunning(Context context) {
            boolean main = false;
            for (ActivityManager.RunningTaskInfo task : ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE)) {
                if (task.baseActivity.getClassName().equals(MainActivity.class.getName())) {
                    main = true;
                    break;
                }
            }

            if (main) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("appExit", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    }

    /**
     * The uid is checked in the background and the status is handled in onPostExecuteInner. The
     * params must hold at least one uid, because only params[0] is used.
     */
    class CheckLoginStatusTask extends NeteaseAsyncTask {
        CheckLoginStatusTask(Context context) {
            super(context, "");
        }

        @Override
        protected Object doInBackgroundInner(Object[] params) {
            // The cast works because doExecute is called with a String[].
            String[] uids = (String[])params;
            return this.checkLoginStatus(uids);
        }

        @Override
        protected void onPostExecuteInner(Object result) {
            Integer status = (Integer)result;
            this.handleLoginStatus(status);
        }

        protected Integer checkLoginStatus(String... params) {
            return ApiClient.getInstance().checkCoolpadLoginStatus(params[0]);
        }

        protected void handleLoginStatus(final Integer status) {
            final LoginActivity activity = (LoginActivity) CoolpadLoginFragment.this.getActivity();
            // The activity may be finishing, or the fragment detached, by the time the check
            // returns; in that case the result is dropped.
            if (activity == null || activity.isFinishing() || !CoolpadLoginFragment.this.isAdded()) {
                return;
            }

            if(status == 200){
                activity.onLoginSucceeded();
            } else if (status == -1){
                // Account not bound yet: fetch the Coolpad user name and show the binding page
                com.zalrelor.uac.android.api.account.AccountClient.getInstance(activity, "").getDefaultAccount(activity, null, new Handler(Looper.getMainLooper()), new com.zalrelor.uac.android.api.ApiCallback<Bundle>() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        activity.setExternalUserInfo(new ExternalUserInfo(bundle.getString("username"), null, null, 0));
                    }

                    @Override
                    public void onError(com.zalrelor.uac.android.api.ApiError apiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });

                // The back stack entry lets back return to this screen. commitAllowingStateLoss
                // avoids the exception commit() throws after state is saved, at the cost of losing
                // the switch if state is restored.
                CoolpadLoginFragment.this.getFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(activity, CoolpadAccountBindFragment.class.getName())).addToBackStack(null).commitAllowingStateLoss();
            }  else {
                // 401 shows the invalid toast; any other status goes to
                // LoginActivity.showLoginError.
                if(status == 401){
                    PlaybackDialogs.showToastResId(R.string.invalid);
                } else {
                    LoginActivity.showLoginError(status);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_coolpad_login, container, false);

        // From Lollipop on, the shadow view is sized to the status bar height and given the themed
        // color, so it fills the space under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View loginStatusShadowView = v.findViewById(R.id.loginStatusShadowView);
            loginStatusShadowView.getLayoutParams().height = NeteaseMusicUtils.getStatusBarHeight(getActivity());
            loginStatusShadowView.setBackgroundColor(ThemeUtils.getThemedColor(-1));
        }

        ImageView loginCoolPadImage = (ImageView)v.findViewById(android.support.design.R.id.image);
        TextView start = (TextView)v.findViewById(R.id.login);
        TextView tryBtn = (TextView)v.findViewById(R.id.tryBtn);

        final LoginActivity activity = (LoginActivity)getActivity();
        ThemeResourceManager resourceManager = ThemeResourceManager.getInstance();
        boolean isNight = resourceManager.isNightMode();
        // Day colors are the defaults. Night mode maps them through getNightColor and tints both
        // drawables, while day mode only sets the background.
        int startTextColor = -3261122;
        int tryTextColor = -4738634;

        StateListDrawable startDrawable = SelectorDrawables.createStateListDrawable(R.drawable.login_btn_start_prs, 0, 0, R.drawable.login_btn_start);
        StateListDrawable tryDrawable = (StateListDrawable)(activity.getResources().getDrawable(R.drawable.try_btn));

        if (isNight) {
            startTextColor = resourceManager.getNightColor(-3261122);
            tryTextColor = resourceManager.getNightColor(-10066330);
            ThemeUtils.tintDrawable(startDrawable, startTextColor);
            ThemeUtils.tintDrawable(tryDrawable, tryTextColor);
        } else {
            v.setBackgroundColor(-1);
        }

        ColorStateList startColorStateList = SelectorDrawables.createColorStateList(-1, 0, startTextColor);
        ColorStateList tryColorStateList = SelectorDrawables.createColorStateList(-1, 0, tryTextColor);

        loginCoolPadImage.setImageResource(isNight ? R.drawable.login_coolpad_bg_night : R.drawable.login_coolpad_bg);
        start.setBackgroundDrawable(startDrawable);
        start.setTextColor(startColorStateList);
        // Guest users do not see the try-as-guest button.
        if (!NeteaseMusicUtils.isGuestUser()) {
            tryBtn.setBackgroundDrawable(tryDrawable);
            tryBtn.setTextColor(tryColorStateList);
        } else {
            tryBtn.setVisibility(View.GONE);
        }
        activity.hideActionBar();
        activity.setFullScreen(true);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection, only a toast is shown and AccountClient is not
                // called.
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    PlaybackDialogs.showToastRes(activity, R.string.noNetwork);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("loginType", "system");
                    com.zalrelor.uac.android.api.account.AccountClient.getInstance(activity, "").login(activity, extras, new Handler(Looper.getMainLooper()), new com.zalrelor.uac.android.api.ApiCallback<Bundle>() {
                        @Override
                        public void onSuccess(Bundle result) {
                            final String uid = result.getString("uid");
                            // The uid is stored on the activity before the status check starts.
                            activity.setExternalUid(uid);
                            new CheckLoginStatusTask(activity).doExecute(new String[]{uid});
                        }

                        @Override
                        public void onError(com.zalrelor.uac.android.api.ApiError apiError) {
                            // Errors show the SDK's message; a cancel does nothing.
                            PlaybackDialogs.showToastMessage(apiError.getMessage());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });

        tryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("");
                if (!NeteaseMusicUtils.isNetworkAvailable()) {
                    PlaybackDialogs.showToastRes(activity, R.string.noNetwork);
                } else {
                    new GuestLoginTask(activity, new GuestLoginTask.LoginCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The outer activity is not reused: the fragment may have been
                            // detached while the guest login ran, so the current activity is
                            // fetched and checked again.
                            Activity activity = getActivity();
                            if (activity == null || activity.isFinishing() || !isAdded()) {
                                return;
                            }

                            if (success) {
                                // On success MainActivity starts with no URL, and the login
                                // activity finishes so back does not return to it.
                                MainActivity.startWithUrl(activity, (String) null);
                                activity.finish();
                            } else {
                                PlaybackDialogs.showToastResId(R.string.loginFailed);
                            }
                        }
                    }).doExecute(new Void[0]);
                }
            }
        });

        // Start as guest right away when requested by the caller
        if(activity.getIntent().getIntExtra("login_type", 0) == 3){
            // performClick calls the listener even when the button is GONE, as it is for guest
            // users, so the network check and guest login still run.
            tryBtn.performClick();
        }


        return v;

    }
}
