/*
 * Hosts the login flow in a single full-screen fragment container, choosing the first fragment
 * from the login_type extra, and provides the callbacks the login fragments call when they finish.
 * With login_type 2 it asks an account client for the device's default account and keeps its uid
 * and username. bindAccount later sends that uid to the API through BindTask. Every successful
 * path ends in finishLogin, which starts a background data-package refresh, opens MainActivity
 * with any redirect intent from the extras, and closes this screen. The static starters build the
 * intent, decide whether to attach a redirect, and add NEW_TASK when started from outside an
 * activity.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.fragment.CellphoneLoginFragment;
import com.netease.cloudmusic.fragment.CoolpadLoginFragment;
import com.netease.cloudmusic.fragment.LoginFragment;
import com.netease.cloudmusic.fragment.NicknameEditFragment;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.module.binding.ExternalUserInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class LoginActivity extends ActionMenuActivity {

    /**
     * Sends the stored external uid to the bind API off the main thread and reacts to the returned
     * status code in onResult.
     */
    class BindTask extends NeteaseAsyncTask<String, Void, Integer> {
        protected Integer bindInBackground(final String... params) {
            return ApiClient.getInstance().bindCoolpadAccount(params[0]);
        }

        protected void onBindResult(final Integer result) {
            // Codes 200 and 506 both count as bound and finish login. Codes 401 and 507 show an
            // error toast. Any other code is ignored, which leaves the user on the current page.
            if (result == 200 || result == 506) {
                finishLogin();
            } else if (result == 401) {
                PlaybackDialogs.showToastResId(R.string.invalid);
            } else if (result == 507) {
                PlaybackDialogs.showToastResId(R.string.linked2OtherCoolpadAccount);
            }
        }

        @Override
        protected void onResult(final Integer result) {
            onBindResult(result);
        }

        @Override
        protected Integer doInBackgroundBind(final String[] params) {
            return bindInBackground(params);
        }

        BindTask(final Context context) {
            super(context, "");
        }
    }

    private View shadowView;
    private FragmentManager fragmentManager;

    /**
     * Hold the external account's uid and user info, filled by the default-account callback in
     * onCreate or through setExternalUid and setExternalUserInfo. userId stays null until one of
     * these runs, and bindAccount sends whatever it holds.
     */
    private String userId;
    private ExternalUserInfo boundAccount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout content = new FrameLayout(this);
        // The fragment transaction below and selectItem find fragments by this container id, so it
        // must be set before any fragment is added.
        content.setId(R.id.container);

        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // When not logged in, leftover session cookies are dropped and the cached profile's
        // nickname is blanked, so the previous session's identity does not appear on the login
        // pages.
        if (!NeteaseMusicUtils.isLoggedIn()) {
            NeteaseMusicUtils.removeCookie("MUSIC_A");
            NeteaseMusicUtils.removeCookie("MUSIC_U");
            Profile userProfile = SessionManager.getInstance().getProfile();
            if (userProfile != null) {
                userProfile.setNickname("");
                SessionManager.getInstance().setProfile(userProfile);
            }
        }

        // Only startForCoolpadLogin sets login_type to 2. The other starters leave it absent,
        // which reads as 0 and selects the other fragment.
        boolean useAccount = getIntent().getIntExtra("login_type", 0) == 2;
        if (useAccount) {
            // The query is asynchronous, with callbacks posted to the main looper, so userId and
            // boundAccount may still be null when the fragment first shows. Errors and
            // cancellation leave them untouched.
            com.zalrelor.uac.android.api.account.AccountClient.getInstance(this, "")
                    .getDefaultAccount(this, null, new Handler(Looper.getMainLooper()), new com.zalrelor.uac.android.api.ApiCallback<Bundle>() {

                        @Override
                        public void onSuccess(Bundle bundle) {
                            setUserId(bundle.getString("uid"));
                            setBoundAccount(new ExternalUserInfo(bundle.getString("username"), null, null, 0));
                        }

                        @Override
                        public void onError(com.zalrelor.uac.android.api.ApiError error) {
                        }

                        @Override
                        public void onCancel() {
                        }

                    });
        }

        fragmentManager = getSupportFragmentManager();
        // LoginFragment serves the account path; CoolpadLoginFragment is used otherwise.
        fragmentManager.beginTransaction().replace(R.id.container, Fragment.instantiate(this, useAccount ? LoginFragment.class.getName() : CoolpadLoginFragment.class.getName())).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up only after onCreate has set the content. The null checks here and in the
        // shadow methods cover layouts that lack this view.
        shadowView = findViewById(R.id.customThemeShadow);
        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            // The result goes to the fragment at the index equal to the back-stack depth, for
            // example index 0 when the back stack is empty. Only the two login fragment types
            // receive it.
            final Fragment fragment = fragments.get(fragmentManager.getBackStackEntryCount());
            if (fragment instanceof LoginFragment
                    || fragment instanceof CellphoneLoginFragment) {
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the root page, with both session cookies present, MUSIC_U is removed before the
        // default back handling leaves the screen. Otherwise the top fragment is checked for the
        // nickname page.
        if (fragmentManager.getBackStackEntryCount() == 0
                && NeteaseMusicUtils.hasCookie("MUSIC_A")
                && NeteaseMusicUtils.hasCookie("MUSIC_U")) {
            NeteaseMusicUtils.removeCookie("MUSIC_U");
        } else {
            // 在是NicknameEditFragment时响应用户点击返回键
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                // The last fragment in the list is treated as the one on top.
                Fragment currentFragment = fragments.get(fragments.size() - 1);
                if (currentFragment instanceof NicknameEditFragment) {
                    ((NicknameEditFragment) currentFragment).logReturnClick();
                }
            }
        }
        // Runs in both branches, so back always proceeds after the cookie or logging step.
        super.onBackPressed();
    }

    @Override
    public void hideShadow() {
        super.hideShadow();
        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showShadow() {
        super.showShadow();
        if (shadowView != null) {
            shadowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showFragment(int itemId) {
        selectItem(itemId);
    }

    /**
     * Shows the login page whose id is itemId
     */
    private void selectItem(int itemId) {
        // Finds the fragment by the given id and shows it only if it is hidden.
        // commitAllowingStateLoss lets this run after state is saved, but the change is lost if
        // the activity is then recreated.
        Fragment fragment = fragmentManager.findFragmentById(itemId);
        if (fragment != null && fragment.isHidden()) {
            fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected boolean isTransparentStatus() {
        return true;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    public static void showLoginError(final int state) {
        // Maps login status codes to toasts. 501, 502 and 508 share the wrong-credentials message.
        // Any code not listed, such as 200, falls to the unknown-error toast, so this should only
        // be called with a failure code.
        switch (state) {
            case 501:
            case 502:
            case 508:
                PlaybackDialogs.showToastResId(R.string.userNameOrPasswordError);
                break;
            case 506:
                PlaybackDialogs.showToastResId(R.string.binded2OtherAccount);
                break;
            case 300:
                PlaybackDialogs.showToastResId(R.string.neteaseEmailNotExist);
                break;
            case 303:
                PlaybackDialogs.showToastResId(R.string.accountDeleted);
                break;
            case 304:
                PlaybackDialogs.showToastResId(R.string.accountDisabled);
                break;
            case 308:
                PlaybackDialogs.showToastResId(R.string.foreignIp);
                break;
            default:
                PlaybackDialogs.showToastResId(R.string.unknownErr);
                break;
        }
    }

    public void finishLogin() {
        // The data-package refresh runs on a background task and is not awaited. The status fetch
        // happens only on a carrier network or when a package is active or pending. The auth call
        // runs in every case, and any Throwable is only printed.
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DataPackageManager.isCarrierNetwork() || DataPackageManager.isActiveOrPending()) {
                        DataPackageManager.fetchStatus();
                    }
                    DataPackageManager.applyUnicomAuth(ApiClient.getInstance().getUnicomAuthInfo());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // If redirect_intent is absent, null is passed on. finish closes the login screen so that
        // back from the main screen does not return here.
        MainActivity.startWithRedirect(this, (Intent) getIntent().getParcelableExtra("redirect_intent"));
        finish();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ExternalUserInfo getBoundAccount() {
        return boundAccount;
    }

    public void setBoundAccount(ExternalUserInfo boundAccount) {
        this.boundAccount = boundAccount;
    }

    public void bindAccount() {
        // Relies on userId already being set; BindTask's result decides whether login finishes.
        new BindTask(this).loadData(new String[] {userId});
    }

    /**
     * A plain start goes through startWithRedirect with no redirect, which may still attach the
     * current activity's intent when the user is logged in.
     */
    public static void start(Context context) {
        startWithRedirect(context, null);
    }

    /**
     * launch, startWithIntent and handleLoginError are thin aliases that behave exactly like the
     * methods they call.
     */
    public static void launch(Context context) {
        start(context);
    }

    public static void launch(Context context, Intent redirectIntent) {
        startWithRedirect(context, redirectIntent);
    }

    public static void startWithIntent(Context context, Intent redirectIntent) {
        startWithRedirect(context, redirectIntent);
    }

    public static void handleLoginError(Integer state) {
        showLoginError(state);
    }

    /**
     * Signed in (phone, mail or a third-party account): into the app
     */
    public void onLoginSuccess() {
        finishLogin();
    }

    /**
     * Same as onLoginSuccess; both end in finishLogin.
     */
    public void onLoginSucceeded() {
        finishLogin();
    }

    /**
     * A new account has its nickname: into the app
     */
    public void finishNicknameSetup() {
        finishLogin();
    }

    /**
     * Only the nickname was changed: back to the caller
     */
    public void finishNicknameEdit() {
        // Returns RESULT_OK to the caller instead of opening the main screen, unlike
        // finishNicknameSetup.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * These three are aliases for the boundAccount and userId accessors above.
     */
    public ExternalUserInfo getExternalUserInfo() {
        return getBoundAccount();
    }

    public void setExternalUid(String uid) {
        setUserId(uid);
    }

    public void setExternalUserInfo(ExternalUserInfo userInfo) {
        setBoundAccount(userInfo);
    }

    /**
     * The landing pages hide the toolbar; each later step puts its title and back on it and refreshes it
     */
    @Override
    public void refreshToolbar() {
        // Makes the toolbar visible first, so the base refresh works on a shown toolbar.
        setToolbarVisible(true);
        super.refreshToolbar();
    }

    public void refreshMenu() {
        setToolbarVisible(true);
        // supportInvalidateOptionsMenu makes the framework rebuild the options menu for the
        // current page.
        supportInvalidateOptionsMenu();
    }

    public void refreshActionMenu() {
        refreshMenu();
    }

    public static void startWithRedirect(Context context, Intent redirectIntent) {
        Intent intent = new Intent(context, LoginActivity.class);
        // REORDER_TO_FRONT brings an existing login screen in the task forward instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Context realContext;
        // A ContextThemeWrapper that is not itself an Activity is unwrapped once to its base
        // context, so an activity wrapped for theming is still recognized; any other context is
        // used as it is.
        if (context instanceof Activity || !(context instanceof ContextThemeWrapper)) {
            realContext = context;
        } else {
            realContext = ((ContextThemeWrapper) context).getBaseContext();
        }

        // A redirect is attached only when starting from an activity. If none is given and the
        // user is logged in, the starting activity's own intent becomes the redirect, so
        // finishLogin returns there. For example, a service context gets no redirect and receives
        // NEW_TASK below.
        if (redirectIntent != null && realContext instanceof Activity) {
            intent.putExtra("redirect_intent", redirectIntent);
        } else if (NeteaseMusicUtils.isLoggedIn() && realContext instanceof Activity) {
            intent.putExtra("redirect_intent", ((Activity) realContext).getIntent());
        }
        if (!(realContext instanceof Activity)) {
            // Android requires NEW_TASK when an activity is started from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        realContext.startActivity(intent);
    }

    public static void startBindAccount(Context context) {
        startForCoolpadLogin(context);
    }

    public static void startForCoolpadLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // login_type 2 makes onCreate fetch the default account and show LoginFragment. This
        // starter adds no flags and no redirect.
        intent.putExtra("login_type", 2);
        context.startActivity(intent);
    }
}
