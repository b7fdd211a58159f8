package com.netease.cloudmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.analytics.Analytics;
import com.netease.cloudmusic.activity.BindCellphoneActivity;
import com.netease.cloudmusic.activity.BindPassActivity;
import com.netease.cloudmusic.activity.BindSettingActivity;
import com.netease.cloudmusic.activity.IntroduceActivity;
import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.LoginPermissionActivity;
import com.netease.cloudmusic.activity.MainActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.ProfileModifyActivity;
import com.netease.cloudmusic.activity.PublishProgramActivity;
import com.netease.cloudmusic.activity.SchoolChooseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.coolpad.wxapi.WXEntryActivity;
import com.netease.cloudmusic.fragment.CaptchaFragment;
import com.netease.cloudmusic.fragment.CoolpadAccountBindFragment;
import com.netease.cloudmusic.fragment.LoginFragment2;
import com.netease.cloudmusic.fragment.NicknameEditFragment;
import com.netease.cloudmusic.fragment.SetPasswordFragment;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.AbstractDataTask;
import com.netease.cloudmusic.task.GuestLoginTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PersistentCookieStore;
import com.zalrelor.uac.android.api.account.AccountClient;
import com.zalrelor.uac.android.api.channel.SSOConnectionManager;
import com.zalrelor.uac.android.api.channel.TktResolver;
import com.zalrelor.uac.android.common.AccountConfig;
import com.zalrelor.uac.android.common.ipc.OnInvokeListener;
import com.zalrelor.uac.android.common.ipc.SSOInvoker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Sign-in and accounts as a user meets them: the phone sign-in and the bindings screen, a guest's start, registering
 * a phone, the email sign-in, binding a mail account, the daily sign-in, a QR code sign-in, the system account, the
 * WeChat answer, the Weibo app's answer, a follow that is the signed-in user's own, and the profile editor's rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountJobsTest {
    @Rule
    public final AppSession session = new AppSession();

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The code that the stand-in sent to the phone, as the phone's inbox shows it. */
    private static String sentCode(String phone) throws Exception {
        try (Scanner in = new Scanner(new URL("http://" + System.getProperty("cloudmusic.api.host") + "/sms/" + phone).openStream(), "UTF-8")) {
            return in.next();
        }
    }

    private static Fragment current(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Signs out as the app does when the session is dropped: no cookies, no stored profile or account. */
    private static void signOut() {
        PersistentCookieStore.getInstance().clear();
        RuntimeEnvironment.getApplication().deleteFile("Session.Profile");
        RuntimeEnvironment.getApplication().deleteFile("Session.Account");
        SessionManager.getInstance().release();
        NeteaseMusicUtils.saveUserId(0);
    }

    @Test
    public void phoneSignInStoresTheAccountThatTheBindingsScreenShows() throws Exception {
        session.signIn("13800000000", "123456");
        assertEquals(1, SessionManager.getInstance().getAccount().getType());
        ActivityController<BindSettingActivity> controller = Robolectric.buildActivity(BindSettingActivity.class).setup();
        BindSettingActivity bindings = controller.get();
        // the phone the user signed in with, masked, and the state of a phone sign-in
        assertEquals("138****0000", ((TextView) bindings.findViewById(R.id.nickname)).getText().toString());
        assertEquals(bindings.getString(R.string.logged), ((TextView) bindings.findViewById(R.id.state)).getText().toString());
        // its receivers go with it
        controller.pause().stop().destroy();
    }

    /** A screen opened by a signed-in user reports the user, not the device, as the analytics identity. */
    @Test
    public void signedInUsersScreenReportsTheUserToAnalytics() throws Exception {
        session.signIn("13800000000", "123456");
        Robolectric.buildActivity(BindSettingActivity.class).setup();
        assertEquals(String.valueOf(SessionManager.getInstance().getUserId()), ReflectionHelpers.getField(Analytics.getInstance(), "identity"));
    }

    /** The bindings screen's row of the account type named nameRes, such as the mail account's. */
    private static View bindingRow(BindSettingActivity screen, int nameRes) {
        ShadowLooper.idleMainLooper();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.loginList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView type = (TextView) rows.getChildAt(i).findViewById(R.id.type);
            if (screen.getString(nameRes).equals(type.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + screen.getString(nameRes));
    }

    @Test
    public void anUnboundMailAccountsRowOffersToBindIt() throws Exception {
        session.signIn("13800000000", "123456");
        ActivityController<BindSettingActivity> controller = Robolectric.buildActivity(BindSettingActivity.class).setup();
        BindSettingActivity bindings = controller.get();
        View mail = bindingRow(bindings, R.string.neteaseMailAccount);
        assertEquals("test@example.com", ((TextView) mail.findViewById(R.id.nickname)).getText().toString());
        mail.findViewById(R.id.state).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppSession.waitFor(() -> bindings.getString(R.string.unbindSuccess).equals(toast()));
        assertEquals(bindings.getString(R.string.bind),
                ((TextView) bindingRow(bindings, R.string.neteaseMailAccount).findViewById(R.id.state)).getText().toString());
        controller.pause().stop().destroy();
        // and so when the screen opens again
        BindSettingActivity again = Robolectric.buildActivity(BindSettingActivity.class).setup().get();
        View row = bindingRow(again, R.string.neteaseMailAccount);
        assertEquals(again.getString(R.string.bind), ((TextView) row.findViewById(R.id.state)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.nickname).getVisibility());
    }

    @Test
    public void aFreshGuestGetsItsProfileAndAccountAndIsNoSignedInUser() throws Exception {
        // a fresh start: no session of any user
        signOut();
        final List<Boolean> done = new ArrayList<>();
        new GuestLoginTask(RuntimeEnvironment.getApplication(), done::add).doExecute();
        AppSession.waitFor(() -> !done.isEmpty());
        assertEquals(0L, SessionManager.getInstance().getProfile().getUserId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.guest), SessionManager.getInstance().getProfile().getNickname());
        assertNotNull(SessionManager.getInstance().getAccount());
        assertTrue(NeteaseMusicUtils.isGuestUser());
        assertFalse(NeteaseMusicUtils.isLoggedIn());
    }

    /** The step's button is on screen and says what it does. */
    private static void assertButton(Activity screen, int id, int word) {
        AppSession.assertOnScreen(screen.findViewById(id));
        assertEquals(screen.getString(word), ((TextView) screen.findViewById(id)).getText().toString());
    }

    @Test
    public void registeringChecksTheSentCodeThenAsksForTheNickname() throws Exception {
        signOut();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("login_type", 2)).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.register).performClick();
        ShadowLooper.idleMainLooper();
        // each step's button shows with its word
        assertButton(login, R.id.login, R.string.nextStep);
        ((TextView) login.findViewById(R.id.phoneNumber)).setText("13600000000");
        ((TextView) login.findViewById(R.id.password)).setText("abcdef");
        login.findViewById(R.id.login).performClick();
        AppSession.waitFor(() -> current(login) instanceof CaptchaFragment);
        assertButton(login, R.id.next, R.string.nextStep);
        ((TextView) login.findViewById(R.id.captcha)).setText("99999");
        login.findViewById(R.id.next).performClick();
        AppSession.waitFor(() -> login.getString(R.string.captchaError).equals(toast()));
        ((TextView) login.findViewById(R.id.captcha)).setText(sentCode("13600000000"));
        login.findViewById(R.id.next).performClick();
        AppSession.waitFor(() -> current(login) instanceof NicknameEditFragment);
        assertEquals(1, SessionManager.getInstance().getAccount().getType());
        // under the toolbar with the step's title
        AppSession.assertOnScreen(login.findViewById(R.id.toolbar));
        assertButton(login, R.id.open, R.string.complete);
        ((TextView) login.findViewById(R.id.nickname)).setText("新来的");
        login.findViewById(R.id.open).performClick();
        AppSession.waitFor(login::isFinishing);
        controller.pause().stop().destroy();
        assertEquals("新来的", SessionManager.getInstance().getProfile().getNickname());
        assertTrue(NeteaseMusicUtils.isLoggedIn());
    }

    /** The login screen asked for from the application (no screen of its own) opens. */
    @Test
    public void theLoginScreenOpensFromTheApplication() throws Exception {
        LoginActivity.start(RuntimeEnvironment.getApplication());
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emailSignInScreenOpensAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                Fragment.instantiate(login, LoginFragment2.class.getName())).commitNow();
        assertButton(login, R.id.login, R.string.login);
        ((TextView) login.findViewById(R.id.email)).setText("dj@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("654321");
        login.findViewById(R.id.login).performClick();
        AppSession.waitFor(login::isFinishing);
        assertEquals(2L, SessionManager.getInstance().getProfile().getUserId());
        assertEquals(0, SessionManager.getInstance().getAccount().getType());
    }

    @Test
    public void bindingAMailAccountRefusesOneTakenAndBindsAFreeOne() throws Exception {
        session.signIn("13900000000", "654321");
        ActivityController<BindPassActivity> controller = Robolectric.buildActivity(BindPassActivity.class).setup();
        BindPassActivity bind = controller.get();
        // the password is typed into its box
        assertTrue(bind.findViewById(R.id.password) instanceof android.widget.EditText);
        AppSession.assertOnScreen(bind.findViewById(R.id.password));
        ((TextView) bind.findViewById(R.id.email)).setText("test@example.com");
        ((TextView) bind.findViewById(R.id.password)).setText("secret");
        Shadows.shadowOf(bind).clickMenuItem(0);
        AppSession.waitFor(() -> "该邮箱已绑定其他账号".equals(toast()));
        // a free mail account of the store's, with its own password
        ((TextView) bind.findViewById(R.id.email)).setText("me@example.com");
        ((TextView) bind.findViewById(R.id.password)).setText("mail123");
        Shadows.shadowOf(bind).clickMenuItem(0);
        AppSession.waitFor(bind::isFinishing);
        assertEquals(bind.getString(R.string.bindSuccess), toast());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(bind).getResultCode());
        // the bindings screen shows the new mail account
        BindSettingActivity bindings = Robolectric.buildActivity(BindSettingActivity.class).setup().get();
        assertEquals("me@example.com", ((TextView) bindingRow(bindings, R.string.neteaseMailAccount).findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void bindingAPhoneChecksTheCodeSentToIt() throws Exception {
        session.signIn("13900000000", "654321");
        ActivityController<BindCellphoneActivity> controller = Robolectric.buildActivity(BindCellphoneActivity.class,
                new Intent().putExtra("type", 2)).setup();
        BindCellphoneActivity bind = controller.get();
        assertButton(bind, R.id.next, R.string.nextStep);
        ((TextView) bind.findViewById(R.id.phoneNumber)).setText("13600000000");
        bind.findViewById(R.id.next).performClick();
        AppSession.waitFor(() -> current(bind) instanceof CaptchaFragment);
        assertButton(bind, R.id.next, R.string.nextStep);
        ((TextView) bind.findViewById(R.id.captcha)).setText("99999");
        bind.findViewById(R.id.next).performClick();
        AppSession.waitFor(() -> bind.getString(R.string.captchaError).equals(toast()));
        ((TextView) bind.findViewById(R.id.captcha)).setText(sentCode("13600000000"));
        bind.findViewById(R.id.next).performClick();
        AppSession.waitFor(() -> bind.getString(R.string.bindSuccess).equals(toast()));
        assertEquals("13600000000", Shadows.shadowOf(bind).getResultIntent().getStringExtra("cellphone_number"));
        // then the number's password, with the same code
        AppSession.waitFor(() -> current(bind) instanceof SetPasswordFragment);
        assertButton(bind, R.id.button, R.string.complete);
        ((TextView) bind.findViewById(R.id.password)).setText("abcdef");
        bind.findViewById(R.id.button).performClick();
        AppSession.waitFor(() -> bind.getString(R.string.setPasswordSuccess).equals(toast()));
        controller.pause().stop().destroy();
        // the bindings screen shows the new phone
        BindSettingActivity bindings = Robolectric.buildActivity(BindSettingActivity.class).setup().get();
        assertEquals("136****0000", ((TextView) bindings.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void dailySignInEarnsItsPointsOnce() throws Exception {
        session.signIn("13800000000", "123456");
        Profile signedIn = SessionManager.getInstance().getProfile();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // the home screen's profile load, which replaces the session's profile, ends before the tap: a profile
        // fetched before the sign-in and stored after it would hold the points from before
        AppSession.waitFor(() -> SessionManager.getInstance().getProfile() != signedIn);
        // and so does any load started after it (the drawer's refresh)
        AppSession.waitFor(() -> ((android.os.AsyncTask<?, ?, ?>) org.robolectric.util.ReflectionHelpers.getField(main, "profileTask"))
                .getStatus() == android.os.AsyncTask.Status.FINISHED);
        main.findViewById(R.id.drawerUserSignIn).performClick();
        AppSession.waitFor(() -> main.getString(R.string.signInSuccess, 3).equals(toast()));
        // the points are the user's on the server (the session's copy is in memory only, and any profile that a
        // background load stores replaces it)
        Profile onServer = ApiClient.getInstance().getProfile(signedIn.getUserId());
        assertEquals(3, onServer.getUserPoint().getBalance());
        // and a second sign-in today earns nothing
        assertEquals(-2, (int) ApiClient.getInstance().signIn(0, 0L));
        controller.pause().stop().destroy();
    }

    @Test
    public void qrCodeSignInAuthorizesOnlyACodeThatWasShown() throws Exception {
        session.signIn("13800000000", "123456");
        final List<String> platform = new ArrayList<>();
        final List<Boolean> refused = new ArrayList<>();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new AbstractDataTask(caller, "no-such-code", 1, SessionManager.getInstance().getUserId()) {
            @Override
            protected void onResult(String result) {
                platform.add(result);
            }

            @Override
            protected void onCleanup() {
                refused.add(true);
            }
        }.doExecute();
        AppSession.waitFor(() -> !refused.isEmpty());
        new AbstractDataTask(caller, "qr-123", 1, SessionManager.getInstance().getUserId()) {
            @Override
            protected void onResult(String result) {
                platform.add(result);
            }
        }.doExecute();
        AppSession.waitFor(() -> !platform.isEmpty());
        assertEquals("网页版", platform.get(0));
        LoginPermissionActivity permission = Robolectric.buildActivity(LoginPermissionActivity.class,
                new Intent().putExtra("platform_name", platform.get(0)).putExtra("qr_code_id", "qr-123")).setup().get();
        // 授权并登录 stands on screen, with its word, below the page's toolbar
        TextView confirm = permission.findViewById(R.id.login);
        AppSession.waitFor(() -> confirm.isShown() && confirm.getHeight() > 0 && confirm.getGlobalVisibleRect(new android.graphics.Rect())
                && permission.getString(R.string.authAndLogin).equals(confirm.getText().toString()));
        permission.findViewById(R.id.login).performClick();
        AppSession.waitFor(permission::isFinishing);
        assertEquals(permission.getString(R.string.authSucced), toast());
    }

    @Test
    public void systemAccountSignInIsBoundOnceThenSignsIn() throws Exception {
        signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the system account's sign-in (the account SDK), then the check of its uid: not bound yet
        login.findViewById(R.id.login).performClick();
        AppSession.waitFor(() -> current(login) instanceof CoolpadAccountBindFragment);
        login.findViewById(R.id.bindCoolpadAccount).performClick();
        AppSession.waitFor(login::isFinishing);
        assertEquals(12, SessionManager.getInstance().getAccount().getType());
        assertTrue(NeteaseMusicUtils.isLoggedIn());

        // the next sign-in with the same system account goes straight in
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.login).performClick();
        AppSession.waitFor(again::isFinishing);

        // the system account's sign-out reaches the app's receiver, which drops the session
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zalrelor.uac.LOGOUT"));
        ShadowLooper.idleMainLooper();
        assertFalse(NeteaseMusicUtils.isLoggedIn());
    }

    /** Closing the system account's picker at the start goes on to the introduction instead of staying on the loading screen. */
    @Test
    public void closingSystemAccountPickerAtStartGoesOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString(AccountConfig.META_SSO_PACKAGE, "com.zalrelor.sso");
        // a system account service whose account picker the user closes
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zalrelor.uac.ACCESS_SSO").setPackage("com.zalrelor.sso"), new ComponentName("com.zalrelor.sso", "Sso"),
                new SSOInvoker.Stub() {
                    public int getVersion() { return 2; }
                    public void invoke(String method, Bundle input, OnInvokeListener listener) throws android.os.RemoteException { listener.onComplete(); }
                });
        try {
            resetAccountSdk();
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            AppSession.waitFor(() -> Shadows.shadowOf(loading).peekNextStartedActivity() != null
                    && new ComponentName(app, IntroduceActivity.class).equals(Shadows.shadowOf(loading).peekNextStartedActivity().getComponent()));
        } finally {
            meta.remove(AccountConfig.META_SSO_PACKAGE);
            resetAccountSdk();
        }
    }

    /** Lets the account SDK start afresh on this application and its settings. */
    private static void resetAccountSdk() {
        ReflectionHelpers.setStaticField(AccountClient.class, "instances", new HashMap<String, AccountClient>());
        ReflectionHelpers.setStaticField(TktResolver.class, "instance", null);
        ReflectionHelpers.setStaticField(SSOConnectionManager.class, "instance", null);
        AccountConfig.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void weChatAnswerReachesTheAppOnlyWithWeChatInstalled() throws Exception {
        final List<String> codes = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("auth_code"));
            }
        }, new IntentFilter("com.netease.cloudmusic.action.WX_LOGIN"));
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_sendauth_resp_token", "code-1");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(codes.isEmpty());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("code-1", codes.get(0));
    }

    /** The program publisher's 新浪微博 with the Weibo app installed: the app's answer binds Sina to the user and picks it. */
    @Test
    public void theWeiboAppsAnswerBindsSinaOnTheProgramPublisher() throws Exception {
        session.signIn("13800000000", "123456");
        android.content.pm.ResolveInfo sso = new android.content.pm.ResolveInfo();
        sso.activityInfo = new android.content.pm.ActivityInfo();
        sso.activityInfo.packageName = "com.sina.weibo";
        sso.activityInfo.name = "com.sina.weibo.SSOActivity";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent().setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity"), sso);
        java.io.File recorded = new java.io.File(PublishProgramActivity.getRecordFilePath());
        recorded.getParentFile().mkdirs();
        recorded.createNewFile();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PublishProgramActivity publish = AppSession.open(caller, PublishProgramActivity.class,
                () -> PublishProgramActivity.launch(caller, 1L, new ArrayList<Long>(), "午夜电台", 51L));
        View sina = publish.findViewById(R.id.sinaBtn);
        sina.performClick();
        ShadowActivity.IntentForResult weibo = Shadows.shadowOf(publish).getNextStartedActivityForResult();
        Shadows.shadowOf(publish).receiveResult(weibo.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token-1").putExtra("uid", "55501").putExtra("expires_in", "86400"));
        AppSession.waitFor(sina::isSelected);
    }

    @Test
    public void aFollowIsShownToTheUserWhoFollows() throws Exception {
        // user 1 follows user 2 in the stand-in's store: user 1 sees it, a visitor who is signed in as no one doesn't
        session.signIn("13800000000", "123456");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userId", 2L)).setup();
        ProfileActivity profile = controller.get();
        AppSession.waitFor(() -> profile.getString(R.string.mutualFollow).equals(
                ((TextView) profile.findViewById(R.id.followBtn)).getText().toString())
                || profile.getString(R.string.defollow).equals(((TextView) profile.findViewById(R.id.followBtn)).getText().toString()));
        controller.pause().stop().destroy();

        signOut();
        ActivityController<ProfileActivity> visitor = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userId", 2L)).setup();
        AppSession.waitFor(() -> visitor.get().getString(R.string.follow).equals(
                ((TextView) visitor.get().findViewById(R.id.followBtn)).getText().toString()));
        visitor.pause().stop().destroy();
    }

    /** The profile editor's nickname: its Save refuses a name under four characters and keeps a longer one. */
    @Test
    public void theNicknameEditorSavesTheNewNickname() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileModifyActivity modify = AppSession.open(caller, ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        modify.findViewById(R.id.profileModifyNicknameContainer).performClick();
        ShadowLooper.idleMainLooper();
        MenuItem save = modify.getToolbar().getMenu().findItem(1);
        assertEquals(modify.getString(R.string.save), save == null ? null : save.getTitle().toString());
        ((TextView) modify.findViewById(R.id.nickname)).setText("ab");
        modify.onOptionsItemSelected(save);
        assertEquals(modify.getString(R.string.nicknameLenUnreachFour), toast());
        ((TextView) modify.findViewById(R.id.nickname)).setText("晚风小调");
        modify.onOptionsItemSelected(save);
        AppSession.waitFor(() -> modify.findViewById(R.id.nickname) == null);
        assertEquals("晚风小调", ((TextView) modify.findViewById(R.id.profileModifyNickname)).getText().toString());
        assertEquals(modify.getString(R.string.modifyProfile), modify.getTitle().toString());
        assertEquals("晚风小调", ApiClient.getInstance().getProfile(1L).getNickname());
    }

    /** The profile editor's signature: its Save refuses one over the limit and keeps a new one. */
    @Test
    public void theSignatureEditorSavesTheNewSignature() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileModifyActivity modify = AppSession.open(caller, ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        ((View) modify.findViewById(R.id.profileModifyDesc).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        MenuItem save = modify.getToolbar().getMenu().findItem(1);
        assertEquals(modify.getString(R.string.save), save == null ? null : save.getTitle().toString());
        ((TextView) modify.findViewById(R.id.textarea)).setText("很长很长很长很长很长很长很长很长很长很长很长很长很长很长很长很长");
        modify.onOptionsItemSelected(save);
        assertEquals(modify.getString(R.string.textNumExceedLimit), toast());
        ((TextView) modify.findViewById(R.id.textarea)).setText("周末去爬山");
        modify.onOptionsItemSelected(save);
        AppSession.waitFor(() -> modify.findViewById(R.id.textarea) == null
                && "周末去爬山".equals(((TextView) modify.findViewById(R.id.profileModifyDesc)).getText().toString()));
        assertEquals("周末去爬山", ApiClient.getInstance().getProfile(1L).getSignature());
    }

    /** The profile editor's school row: the school found in the chooser shows in the row and is the user's on the server. */
    @Test
    public void theSchoolPickedInTheChooserShowsAndIsSaved() throws Exception {
        session.signIn("13800000000", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileModifyActivity modify = AppSession.open(caller, ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        modify.findViewById(R.id.profileModifySchoolContainer).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(modify).getNextStartedActivityForResult();
        SchoolChooseActivity choose = Robolectric.buildActivity(SchoolChooseActivity.class, pick.intent).setup().get();
        // the search's results stand over the nearby schools only while a name is typed
        PagerListView<?> found = (PagerListView<?>) choose.findViewById(R.id.schoolsListViewForSearch);
        assertFalse(found.isShown());
        choose.getToolbar().getMenu().findItem(1).expandActionView();
        AppSession.findView(choose.getToolbar(), android.support.v7.widget.SearchView.class).setQuery("钱塘", false);
        AppSession.waitFor(() -> !found.getRealAdapter().isEmpty());
        found.performItemClick(null, found.getHeaderViewsCount(), 0);
        Shadows.shadowOf(modify).receiveResult(pick.intent, Shadows.shadowOf(choose).getResultCode(), Shadows.shadowOf(choose).getResultIntent());
        assertEquals("钱塘学院", ((TextView) modify.findViewById(R.id.profileModifySchool)).getText().toString());
        // the session takes the school once the server has it
        AppSession.waitFor(() -> SessionManager.getInstance().getProfile().getSchoolId() == 2);
        assertEquals("钱塘学院", ApiClient.getInstance().getSchoolInfo().first);
    }

    /** The profile editor's avatar and background, each picked from the gallery: the user's profile keeps both. */
    @Test
    public void theProfileEditorKeepsTheNewAvatarAndBackground() throws Exception {
        session.signIn("13800000000", "123456");
        java.io.File picture = AppSession.galleryPicture();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileModifyActivity modify = AppSession.open(caller, ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        AppSession.pickFromGallery(modify, (View) modify.findViewById(R.id.profileModifyAvatar).getParent(), picture);
        AppSession.waitFor(() -> modify.getString(R.string.uploadAvatarSuccess).equals(toast()));
        AppSession.pickFromGallery(modify, modify.findViewById(R.id.profileModifyBgContainer), picture);
        AppSession.waitFor(() -> modify.getString(R.string.uploadBgSuccess).equals(toast()));
        Profile kept = ApiClient.getInstance().getProfile(1L);
        assertEquals(SessionManager.getInstance().getProfile().getAvatarUrl(), kept.getAvatarUrl());
        assertEquals(SessionManager.getInstance().getProfile().getProfileBgUrl(), kept.getProfileBgUrl());
    }

    /** A pick in the avatar's source list (拍照 / 从相册选择) closes the list, so that Back then leaves the editor. */
    @Test
    public void aPickInThePictureSourceListClosesIt() throws Exception {
        session.signIn("13800000000", "123456");
        AppSession.galleryPicture();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileModifyActivity modify = AppSession.open(caller, ProfileModifyActivity.class, () -> ProfileModifyActivity.start(caller));
        ((View) modify.findViewById(R.id.profileModifyAvatar).getParent()).performClick();
        MaterialDialog sources = (MaterialDialog) ShadowDialog.getLatestDialog();
        sources.getListView().performItemClick(sources.getListView().getAdapter().getView(1, null, sources.getListView()), 1, 1);
        assertFalse(sources.isShowing());
    }
}
