/*
 * Base activity for the app's screens. It connects lifecycle callbacks to analytics and view-event
 * logging. It listens for connectivity and data-changed broadcasts and passes them to overridable
 * hooks. It also builds and themes the toolbar, the status bar placeholder and the options menu.
 * When isCustomContentView() is true, setContentView wraps the layout with a toolbar, and
 * applyToolbarStyle then tints it and adds the placeholder. Many small methods only delegate along
 * chains (back handling, profile events, status bar and player-bar flags) so a subclass can step
 * in at any link; static fields hold session timing shared by every instance.
 */
package com.netease.cloudmusic.activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.analytics.Analytics;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.BadgeView;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.ui.SystemInsetsFrameLayout;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ReflectUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.agent.android.background.ApplicationStateMonitor;
import com.netease.mam.agent.android.instrumentation.Instrumented;
import com.netease.mam.agent.android.tracing.TraceMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

@Instrumented
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Placeholder drawn where the status bar sits; null until updateStatusBar first creates it or
     * bindStatusBarHolder supplies one, and each user checks for null.
     */
    protected StatusBarHolderView statusBarHolder;

    /**
     * Set only after super.onStop and cleared before super.onStart; popFragmentSafely reads it to
     * skip fragment transactions on a stopped page.
     */
    protected boolean stopped = false;
    /**
     * True from onPause until the next onResume.
     */
    protected boolean paused = false;
    /**
     * Becomes true the first time setTranslucentStatusBar wraps the content in a
     * SystemInsetsFrameLayout, so that wrap happens at most once per activity.
     */
    private boolean decorWrapped;
    /**
     * The menu last passed to onPrepareOptionsMenu; closeOverflowMenu does nothing while it is
     * still null.
     */
    private Menu optionsMenu;
    /**
     * Snapshot taken when the activity object is constructed; networkReceiver compares each
     * broadcast against it so onNetworkChanged fires only on a real change.
     */
    private boolean networkConnected = NeteaseMusicUtils.isNetworkAvailable();
    /**
     * Wi-Fi state as of construction, kept up to date by networkReceiver to detect Wi-Fi
     * transitions.
     */
    private boolean onWifi = NetworkUtils.isWifiConnected();

    /**
     * Static, so shared by all instances: wall-clock time of the latest onPause of any such
     * activity, 0 until the first pause.
     */
    private static long lastPauseTime = 0;
    /**
     * Session counter for the userleave and userinteraction events, starting at 1 and shared by
     * all instances.
     */
    private static int sessionId = 1;
    /**
     * Set to true the first time any instance is created with a saved state; nothing in this class
     * resets it.
     */
    private static boolean restoredFromState;

    /**
     * System.nanoTime() at the last onResume; getPauseStats measures the visible time from it.
     */
    private long resumeNanoTime;
    /**
     * Set only by an intent carrying FLAG_ACTIVITY_REORDER_TO_FRONT; finish() reads it to decide
     * on moving the task to the front.
     */
    private boolean hasNewIntent;
    /**
     * Stored wish for the up arrow, read back through shouldShowHomeAsUp.
     */
    private boolean homeAsUpEnabled = true;
    /**
     * Cleared by setEnabledState(false) to turn off swipe-to-close whatever the subclass hooks
     * say.
     */
    private boolean enabledState = true;
    protected Toolbar toolbar;
    /** The same toolbar as toolbar, under the name the player and main pages use. */
    protected Toolbar toolbarView;
    /**
     * Registered in onCreate for connectivity changes. It reports connected or disconnected only
     * when that differs from networkConnected, then reports Wi-Fi transitions on their own; e.g.,
     * going from Wi-Fi to mobile data keeps connected true, so only onWifiChanged(false) fires.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the page is finishing are dropped, so no hook runs on a
            // closing page.
            if (isFinishing()) {
                return;
            }
            NetworkInfo info = NetworkUtils.getActiveNetworkInfo2();

            // A null network info counts as disconnected.
            boolean connected = info != null && info.isConnected();
            if (connected != networkConnected) {
                networkConnected = connected;
                onNetworkChanged(connected);
            }

            // connected is false whenever info is null, so info.getType() is only reached with a
            // non-null info.
            boolean conntectedWifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
            if (onWifi && !conntectedWifi) {//原来在wifi，现在不在
                onWifiChanged(false);
            } else if (!onWifi && conntectedWifi) {//原来不在wifi，现在在
                onWifiChanged(true);
            }
            // Stored after the comparison so the next broadcast is compared against this one.
            onWifi = conntectedWifi;
        }
    };
    private ArrayList<ThemeChangeListener> themeListeners = new ArrayList<ThemeChangeListener>();
    /**
     * Receiver for the app's data-changed broadcast: the int extra type picks the hook that gets
     * the serialized object, with action defaulting to 0; any other type, including a missing
     * extra (-1), is ignored. Type 3 also hands over the extra as the set passed as
     * modifiedTracks.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            int type = intent.getIntExtra("type", -1);
            if (type == 2) {
                onMusicAction((MusicInfo) intent.getSerializableExtra("object"), intent.getIntExtra("action", 0));
            } else if (type == 1) {
                onProfileAction((Profile) intent.getSerializableExtra("object"), intent.getIntExtra("action", 0));
            } else if (type == 3) {
                onPlayListAction((PlayList) intent.getSerializableExtra("object"), intent.getIntExtra("action", 0), (Set<Long>) intent.getSerializableExtra("extra"));
            } else if (type == 4) {
                onRadioAction((Radio) intent.getSerializableExtra("object"), intent.getIntExtra("action", 0));
            }
        }
    };

    /**
     * Null until initToolbar, setSupportActionBar or bindToolbar sets it.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a wrong type fails with
     * ClassCastException at the call site, and an unknown id gives null.
     */
    protected <T extends View> T findTypedView(int id) {
        return (T) findViewById(id);
    }

    /**
     * Returns the state last seen by networkReceiver, not a fresh query.
     */
    public boolean isNetworkConnected() {
        return networkConnected;
    }

    /**
     * Empty hooks that playbackReceiver calls for song and radio events.
     */
    public void onMusicAction(MusicInfo music, int action) {

    }

    public void onRadioAction(Radio radio, int action) {

    }

    /**
     * Profile events pass down onProfileChanged, onProfileUpdated, updateProfile and
     * handleProfile; overriding any link cuts off the links after it unless the override calls
     * super.
     */
    public void onProfileAction(Profile profile, int action) {
        onProfileChanged(profile, action);
    }

    protected void onProfileChanged(Profile profile, int action) {
        onProfileUpdated(profile, action);
    }

    public void onProfileUpdated(Profile profile, int action) {
        updateProfile(profile, action);
    }

    protected void updateProfile(Profile profile, int action) {
        handleProfile(profile, action);
    }

    public void handleProfile(Profile profile, int action) {
    }

    /**
     * Forwards to onPlaylistAction, so subclasses may override either name.
     */
    public void onPlayListAction(PlayList playlist, int action, Set<Long> modifiedTracks) {
        onPlaylistAction(playlist, action, modifiedTracks);
    }

    public void onPlaylistAction(PlayList playlist, int action, Set<Long> modifiedTracks) {
    }

    /**
     * Only a reconnect triggers onRefresh; losing the network calls nothing here.
     */
    protected void onNetworkChanged(boolean isConnected) {
        if (isConnected) {
            onRefresh();
        }
    }

    /**
     * What start-up does on the network: on a carrier network, or with a data plan active, the data plan's state is refreshed
     */
    protected void startNetworkTasks() {
        // Submitted as a Runnable; any Throwable from the checks or the fetch is printed and
        // swallowed, so a failed status fetch never reaches the page.
        NeteaseAsyncTask.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DataPackageManager.isCarrierNetwork() || DataPackageManager.isActiveOrPending()) {
                        DataPackageManager.fetchStatus();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Refreshes the page when the network is back
     */
    public void onRefresh() {
    }

    /**
     * The page came to the front (true) or went to the background (false)
     */
    protected void onForegroundChanged(boolean foreground) {
    }

    /**
     * Whether a swipe to the right closes the page
     */
    protected boolean isSwipeBackEnabled() {
        // Both the runtime switch and the chain isSwipeEnabled, supportsSwipeBack must allow it;
        // either returning false turns swipe-close off.
        return enabledState && isSwipeEnabled();
    }

    /**
     * false: the page can't be closed by a swipe to the right
     */
    public void setEnabledState(boolean enable) {
        enabledState = enable;
    }

    protected boolean isSwipeEnabled() {
        return supportsSwipeBack();
    }

    protected boolean supportsSwipeBack() {
        return true;
    }

    /**
     * Called at the end of onCreate: the views first, then the data
     */
    public void prepare() {
        onPrepareView();
        initData();
    }

    protected void onPrepareView() {
    }

    /**
     * Overriding initData instead of onPrepareData replaces the whole data step.
     */
    protected void initData() {
        onPrepareData();
    }

    protected void onPrepareData() {
    }

    protected void onWifiChanged(boolean toWifi) {

    }

    @Override
    protected void onDestroy() {
        // The receivers registered in onCreate are released here; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        super.onDestroy();
        unregisterReceiver(networkReceiver);
        unregisterReceiver(playbackReceiver);
    }

    protected void enableStatistics() {
        // Called on every onResume, so analytics is switched on again each time the page returns.
        Analytics.getInstance().setEnabled(true);
    }

    private void onHasMusic() {
        // Runs from onCreate, so analytics is initialised with the app channel and key at every
        // activity creation.
        Analytics.init(this, "", NeteaseMusicUtils.getAppChannel(this), AppConstants.ANALYTICS_KEY,
                false, true);
        // With a profile the identity is the user id, negated for anonymous users (id 42 gives
        // "-42", otherwise "42"); without a profile the device id is used.
        if (SessionManager.getInstance().getProfile() != null) {
            Analytics.getInstance().setIdentity(String.valueOf((NeteaseMusicUtils.isAnonymousUser() ? -1 : 1) * SessionManager.getInstance().getUserId()));
        } else {
            Analytics.getInstance().setIdentity(NeteaseMusicUtils.getDeviceId());
        }
    }

    @Override
    protected void onPause() {
        // Logs the view-end event with the seconds visible, then records the pause time that the
        // next onResume of any instance compares against.
        Analytics.getInstance().onPause();
        EventLogger.logWithArgs("view", getPauseStats());
        super.onPause();
        lastPauseTime = System.currentTimeMillis();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        enableStatistics();
        Analytics.getInstance().onResume();
        resumeNanoTime = System.nanoTime();
        EventLogger.logWithArgs("view", getResumeStats());
        // A new session starts after more than 30 seconds since the last pause of any instance. On
        // the first resume lastPauseTime is 0, so only userinteraction with session 1 is logged.
        // Pause at t and resume at t+45 s: userleave for session 1 is logged, sessionId becomes 2
        // and userinteraction logs 2. Moving between pages within 30 seconds keeps the session.
        if ((System.currentTimeMillis() - lastPauseTime) > 30 * 1000) {
            if (lastPauseTime != 0) {
                EventLogger.logWithArgs("userleave", new Object[]{"sessionid", sessionId, "leavetime", lastPauseTime});
                sessionId++;
            }
            EventLogger.logWithArgs("userinteraction", new Object[]{"sessionid", sessionId});
        }
    }

    @Override
    protected void onStart() {
        // stopped is cleared before super.onStart, so anything super.onStart triggers already sees
        // the page as started; the foreground hook runs last.
        ApplicationStateMonitor.getInstance().activityStarted(getClass().getName(), "onStart#()V", null, this);
        stopped = false;
        super.onStart();
        onForegroundChanged(true);
    }

    @Override
    protected void onStop() {
        // stopped is set only after super.onStop, so work done inside super.onStop still sees the
        // page as started.
        ApplicationStateMonitor.getInstance().activityStopped(getClass().getName(), "", null, this);
        super.onStop();
        stopped = true;
        onForegroundChanged(false);
    }

    protected Object[] getPauseStats() {
        // Key/value pairs for EventLogger: an empty key with the simple class name, then type end
        // and time in whole seconds since onResume; integer division truncates, so 2.9 s logs 2.
        Object[] objects = new Object[]{"",
                getClass().getSimpleName(),
                "type", "end",
                "time", (System.nanoTime() - resumeNanoTime) / 1000000000L
        };
        return appendExtraStats(objects);
    }

    /**
     * Extra key/value pairs for both view events; by default getStatParams returns null and
     * nothing is appended.
     */
    protected Object[] getExtraStats() {
        return getStatParams();
    }

    protected Object[] getStatParams() {
        return null;
    }

    protected Object[] getResumeStats() {
        Object[] objects = new Object[]{"",
                getClass().getSimpleName(),
                "type", "start",
        };
        return appendExtraStats(objects);
    }

    /**
     * Returns the base array unchanged when there are no extras; otherwise a new array with the
     * extras after the base entries, e.g., 6 base entries plus 2 extras gives 8. The key/value
     * pairing holds only for an even number of extras.
     */
    private Object[] appendExtraStats(Object[] objects) {
        Object[] superObjects = getExtraStats();
        if (superObjects != null && superObjects.length > 0) {
            Object[] tmp = Arrays.copyOf(objects, objects.length + superObjects.length);
            System.arraycopy(superObjects, 0, tmp, objects.length, superObjects.length);
            return tmp;
        }
        return objects;
    }

    /**
     * 使用此方法进行还肤息
     */
    protected void notifyThemeChanged() {
        // Listeners hear the change before the tab strip and the page views are restyled. Adding
        // or removing a listener inside onThemeChanged changes the list mid-loop and throws
        // ConcurrentModificationException.
        for (ThemeChangeListener listener : themeListeners) {
            listener.onThemeChanged();
        }
        applyTabTheme();
        refresh();
    }

    /**
     * Styles the screen's tab strip for the current theme; screens with tabs override it.
     */
    public void applyTabTheme() {
    }

    /**
     * Refreshes the page's own views after a theme change
     */
    public void refresh() {
        onThemeRefresh();
    }

    public void onThemeRefresh() {
    }


    /**
     * A listener added twice is notified twice; remove takes out one occurrence.
     */
    public void addThemeListener(ThemeChangeListener listener) {
        themeListeners.add(listener);
    }

    public void removeThemeListener(ThemeChangeListener listener) {
        themeListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // The Back key enters the overridable back chain instead of finishing directly.
        handleBackPressed();
    }

    /**
     * The common exit of the Back key and the toolbar's back; subclasses intercept the back here
     */
    public void handleBackPressed() {
        handleBack();
    }

    /**
     * handleBackPressed, handleBack and handleBackPress lead to finishOrBack(false); a subclass
     * can intercept at any step, and skipping super at a step stops the back.
     */
    public void handleBack() {
        handleBackPress();
    }

    public void handleBackPress() {
        finishOrBack(false);
    }

    /**
     * The back at the toolbar's top left
     */
    public void onToolbarBack() {
        // The toolbar back walks onClose, onNavigationClick, onNavigateBack, onQuitRequested,
        // onCloseRequested, onBackRequested and goBack, which rejoins handleBackPressed, so it
        // ends where the Back key does unless a link is overridden.
        onClose();
    }

    public void onClose() {
        onNavigationClick();
    }

    public void onNavigationClick() {
        onNavigateBack();
    }

    public void onNavigateBack() {
        onQuitRequested();
    }

    public void onQuitRequested() {
        onCloseRequested();
    }

    protected void onCloseRequested() {
        onBackRequested();
    }

    public void onBackRequested() {
        goBack();
    }

    public void goBack() {
        handleBackPressed();
    }

    /**
     * For a fragment's own toolbar to call on back
     */
    public void navigateBack() {
        onToolbarBack();
    }

    /**
     * Finishes with the return transition instead of the plain back path.
     */
    public void finishAnimated() {
        finishOrBack(true);
    }

    protected void onHomeNavigate() {
        // Reached by long-pressing the navigation button (see setupNavLongClick): logs an event
        // and jumps to the main page.
        EventLogger.logEvent("");
        returnToMain();
    }

    /**
     * The plain path calls the superclass onBackPressed, not this class's override, so it does not
     * loop back into handleBackPressed. An IllegalStateException, which the fragment manager
     * throws for a pop after the state is saved, is printed and the page stays open.
     */
    protected void finishOrBack(boolean needAnimation) {
        if (needAnimation) {
            supportFinishAfterTransition();
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a reorder-to-front intent marks the page for the task move in finish().
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            hasNewIntent = true;
        }
        // popBackStack only queues a pop, so the count stays fixed through the loop and one pop is
        // queued per entry, emptying the fragment back stack when a new intent arrives.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * 设置activity 的背景
     */
    protected void applyWindowBackground() {
        // Called from onCreate before super.onCreate, and again by the theme helpers below after a
        // theme change.
        getWindow().setBackgroundDrawable(createBackgroundDrawable());
    }

    // refreshNightMode and applyStatusBarTheme: the names ThemeDetailActivity calls these by.
    protected void refreshNightMode() {
        applyWindowBackground();
    }

    protected void applyStatusBarTheme() {
        updateStatusBar();
    }

    /** The window background, as applyWindowBackground sets it. */
    protected void applyBackgroundTheme() {
        applyWindowBackground();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    protected String getResString(int resId) {
        return getString(resId);
    }

    protected String formatResString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    /**
     * 设置某个View 的背景
     */
    protected void applyBackground(View view) {
        DeviceUtils.setBackgroundDrawableKeepPadding(view, createBackgroundDrawable());
    }

    /** applyBackground under the name the program recorder calls. */
    protected void applyNightTheme(View view) {
        applyBackground(view);
    }

    protected Drawable createBackgroundDrawable() {
        // Night mode picks nightNormalBackground, every other theme normalBackground; each call
        // makes a new drawable, so views never share one instance.
        return new ColorDrawable(getResources().getColor(getThemeManager().isNightMode() ? R.color.nightNormalBackground : R.color.normalBackground));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, when subclasses have set their content.
        setupToolbarShadow();
    }

    /**
     * White and night themes get a shadow under the toolbar
     */
    public void setupToolbarShadow() {
        // With the default hooks (needsTopMargin and needsTabMargin both false) nothing is added;
        // when both are true the tab variant wins and the tab height joins the margin.
        if (!needToolbarShadow()) {
            return;
        }
        if (needsTopMargin() || needsTabMargin()) {
            if (needsTabMargin()) {
                applyContentTopMarginWithTab();
            } else {
                applyContentTopMargin();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceMachine.enterMethod(this.getClass().getName(), "onCreate#(Landroid/os/Bundle;)V", null);
        // The static flag only ever moves from false to true.
        if (savedInstanceState != null && restoredFromState == false) {
            restoredFromState = true;
        }
        // Window background, fullscreen flag, volume stream and analytics are set before
        // super.onCreate; the receivers and prepare() follow it, so prepare's hooks run with the
        // receivers registered.
        applyWindowBackground();
        if (isFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Hardware volume keys adjust the music stream while this page is in front, unless
        // onKeyDown consumes them first.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        onHasMusic();
        super.onCreate(savedInstanceState);

        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(playbackReceiver, new IntentFilter(AppConstants.ACTION_DATA_CHANGED));
        // Runs at the end of onCreate, so a subclass that sets its content after calling
        // super.onCreate gets onPrepareView before its own layout exists.
        prepare();
        TraceMachine.exitMethod();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Activity.setTitle(int) resolves the text and goes through setTitle(CharSequence), so the
        // toolbar title changes too; the resource id then goes to onTitleChanged.
        onTitleChanged(titleId);
    }

    /**
     * The title was just set from this string resource
     */
    protected void onTitleChanged(int titleRes) {
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Before a toolbar exists only the window title changes.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void applySubtitle(CharSequence subtitle) {
        // Does nothing without a toolbar or when shouldShowSubtitle is false. The appearance is
        // checked white theme first, then night, else the default, and is reapplied on every call.
        if (toolbar != null && shouldShowSubtitle()) {
            toolbar.setSubtitle(subtitle);
            ThemeResourceManager themeManager = getThemeManager();
            toolbar.setSubtitleTextAppearance(this, themeManager.isWhiteTheme() ? R.style.toolbarSubtitleWhiteThemeAppearance
                    : themeManager.isNightMode() ? R.style.toolbarSubtitleNightThemeAppearance : R.style.toolbarSubtitleAppearance);
        }
    }

    protected boolean fitsStatusBar() {
        return false;
    }

    public void setTranslucentStatusBar(boolean translucent) {
        // Only API 19 and API 21 or later are handled; on other levels no flag changes and
        // supported stays false, so the content is never wrapped.
        boolean supported = false;
        if (Build.VERSION.SDK_INT == 19) {
            if (translucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            supported = true;
        } else if (Build.VERSION.SDK_INT >= 21) {
            // On API 21+ the content is laid out behind the status bar, which is drawn
            // transparent; turning it off resets the system UI flags to visible and stops drawing
            // system bar backgrounds.
            if (translucent) {
                //5.x compat 让系统来处理半透主题
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }

            supported = true;
        }
        // Once per activity, when the layout holds an EditText or fitsStatusBar() is true, the
        // first child of android.R.id.content is moved into a SystemInsetsFrameLayout that takes
        // its place. Only child 0 moves; any other children stay.
        if (supported && !decorWrapped) {
            ViewGroup contentCompat = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            if (containsEditText(contentCompat) || fitsStatusBar()) {
                decorWrapped = true;
                ViewGroup swipeClosePanel = contentCompat;
                View realContentView = swipeClosePanel.getChildAt(0);
                swipeClosePanel.removeView(realContentView);
                SystemInsetsFrameLayout contentWrapper = new SystemInsetsFrameLayout(this);
                contentWrapper.addView(realContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                swipeClosePanel.addView(contentWrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    protected void popFragmentSafely() {
        // FragmentManager throws for transactions after the state is saved, so the pop is silently
        // skipped once the page is stopped or finishing.
        if (!stopped && !isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        }
    }

    /**
     * Depth-first: a ViewGroup child is searched recursively, any other child matches only if it
     * is an EditText.
     */
    private boolean containsEditText(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ViewGroup) {
                if (containsEditText((ViewGroup) view.getChildAt(i))) {
                    return true;
                }
            } else if (view.getChildAt(i) instanceof EditText) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(19)
    public void hideActionBar() {
        // Acts only on a showing action bar, so repeat calls do nothing; the status bar stops
        // being translucent and the placeholder is hidden.
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null && actionbar.isShowing()) {
            actionbar.hide();
            setTranslucentStatusBar(false);
            if (statusBarHolder != null) {
                statusBarHolder.setVisibility(View.GONE);
            }
        }
    }

    @TargetApi(19)
    public void showActionBar() {
        // Acts only on a hidden action bar, making the status bar translucent again and showing
        // the placeholder.
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null && !actionbar.isShowing()) {
            actionbar.show();
            setTranslucentStatusBar(true);
            if (statusBarHolder != null) {
                statusBarHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean needToolbar() {
        return true;
    }

    protected boolean hasTitleBar() {
        return true;
    }

    protected boolean useDefaultTitleBar() {
        return true;
    }

    protected boolean isToolbarVisible() {
        return !isToolbarHidden();
    }

    /**
     * true: the page keeps no toolbar
     */
    protected boolean isToolbarHidden() {
        return false;
    }

    protected boolean isTitleBarVisible() {
        return true;
    }

    /**
     * false: the page gets no toolbar, its layout is used as it is
     */
    protected boolean isCustomContentView() {
        // True only when all five hooks agree; then setContentView puts the layout together with a
        // toolbar and applies the status bar mode. Any hook returning false hands the layout to
        // the platform unchanged.
        return needToolbar() && hasTitleBar() && useDefaultTitleBar() && isToolbarVisible() && isTitleBarVisible();
    }

    protected boolean isFullscreen() {
        return false;
    }

    /**
     * false: no status bar placeholder
     */
    protected boolean isStatusBarTinted() {
        // isStatusBarTinted, needStatusBarTint, isImmersiveToolbar, isTranslucentToolbar: true
        // with all defaults, so the placeholder is added.
        return needStatusBarTint();
    }

    protected boolean needStatusBarTint() {
        return isImmersiveToolbar();
    }

    /**
     * false: the page handles the status bar itself (for example a toolbar padded by the status bar's height)
     */
    protected boolean isImmersiveToolbar() {
        return isTranslucentToolbar();
    }

    protected boolean isTranslucentToolbar() {
        return true;
    }

    /**
     * Puts the placeholder where the status bar is
     */
    protected void applyStatusBarPadding() {
        // Builds the placeholder on the first call and restyles it later, when tinting is on and
        // updateStatusBar's own conditions hold.
        if (isStatusBarTinted()) {
            updateStatusBar();
        }
    }

    public void setToolbarVisible(boolean visible) {
        // The toolbar and its placeholder are shown or hidden together; a null one is skipped.
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (statusBarHolder != null) {
            statusBarHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideToolbar() {
        setToolbarVisible(false);
    }

    /**
     * A transparent toolbar over the content; the status bar placeholder is not shown
     */
    public void setTranslucentToolbar(boolean translucent) {
        if (toolbar != null) {
            // Turning it off restores the themed background from getToolbarBackground. In the
            // activity_base layout, the pre-draw listener in setBaseContentView then moves the
            // content under or below the toolbar, since it checks for a transparent ColorDrawable.
            toolbar.setBackgroundDrawable(translucent ? new ColorDrawable(Color.TRANSPARENT) : getToolbarBackground());
        }
        if (statusBarHolder != null) {
            statusBarHolder.setVisibility(translucent ? View.GONE : View.VISIBLE);
        }
    }

    public void setTransparentToolbar(boolean transparent) {
        setTranslucentToolbar(transparent);
    }

    public void applyStatusBarMode(boolean translucent) {
        setTranslucentStatusBar(translucent);
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void showShadow() {
        // customThemeShadow exists only after addShadowView added it for a white or night theme;
        // otherwise these do nothing.
        View shadowView = findViewById(R.id.customThemeShadow);
        if (shadowView != null) {
            shadowView.setVisibility(View.VISIBLE);
        }
    }

    public void hideShadow() {
        View shadowView = findViewById(R.id.customThemeShadow);
        if (shadowView != null) {
            shadowView.setVisibility(View.GONE);
        }
    }

    public int getToolbarTitleColor() {
        return getToolbarTextColor();
    }

    /**
     * false: the content reaches under the status bar (immersive)
     */
    protected boolean isTransparentStatusBar() {
        return isTransparentStatus();
    }

    protected boolean isTransparentStatus() {
        return true;
    }

    /**
     * Whether the toolbar shows the title and subtitle
     */
    protected boolean shouldShowTitle() {
        return true;
    }

    protected boolean shouldShowSubtitle() {
        return true;
    }

    protected boolean isToolbarThemed() {
        return true;
    }

    protected boolean needToolbarShadow() {
        return true;
    }

    /**
     * Whether the mini player bar shows at the bottom; MiniPlayerBaseActivity reads it
     */
    protected boolean hasPlayerBar() {
        // hasPlayerBar, isPlayBarEnabled, needPlayBar, supportsMiniPlayer: true by default.
        return isPlayBarEnabled();
    }

    protected boolean isPlayBarEnabled() {
        return needPlayBar();
    }

    protected boolean needPlayBar() {
        return supportsMiniPlayer();
    }

    protected boolean supportsMiniPlayer() {
        return true;
    }

    protected boolean isHomeButtonEnabled() {
        return true;
    }

    protected boolean shouldShowHomeAsUp() {
        // setHomeAsUpEnabled and setupActionBarUp read through this, so an override wins over the
        // stored value.
        return homeAsUpEnabled;
    }

    public void setDisplayHomeAsUp(boolean enabled) {
        setHomeAsUpEnabled(enabled);
    }

    public void setHomeEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(enabled);
        }
    }

    public void setHomeAsUpEnabled(boolean enabled) {
        // The value is kept even without an action bar, so setupActionBarUp applies it once
        // setSupportActionBar runs.
        homeAsUpEnabled = enabled;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(shouldShowHomeAsUp());
        }
    }

    /**
     * Called by subclasses after setContentView: sets up and tints the toolbar again
     */
    protected void setupToolbar() {
        // The toolbar is created only once; later calls only restyle it.
        if (toolbar == null) {
            initToolbar();
        }
        applyToolbarStyle();
    }

    protected void initTitleBar() {
        setupToolbar();
    }

    public void refreshToolbar() {
        // Invalidating the options menu runs onPrepareOptionsMenu again, which re-themes the menu
        // items in the new colours.
        applyToolbarStyle();
        supportInvalidateOptionsMenu();
    }

    /**
     * A fragment's own toolbar takes the page's place for its title, theme and back
     */
    public void bindToolbar(Toolbar toolbar) {
        // Only the toolbar field changes: theme passes through that field (styleToolbar,
        // themeMenu, setTitle) now reach this toolbar, while getSupportActionBar still returns the
        // page's own action bar.
        this.toolbar = toolbar;
        setupNavLongClick(toolbar);
        applyToolbarTheme(toolbar);
    }

    public void bindStatusBarHolder(StatusBarHolderView statusBarHolder) {
        // updateStatusBar restyles this placeholder instead of creating its own.
        this.statusBarHolder = statusBarHolder;
    }

    public void applyToolbar(Toolbar toolbar) {
        applyToolbarTheme(toolbar);
    }

    public void applyToolbarMenu(Menu menu, Toolbar toolbar) {
        themeMenuItems(menu, toolbar);
    }

    public void setupMenu(Menu menu, Toolbar toolbar) {
        themeMenuItems(menu, toolbar);
    }

    public void setActivityTitle(String title) {
        setTitle(title);
    }

    public void setSubTitle(String subtitle) {
        applySubtitle(subtitle);
    }

    public void setStatusBarTranslucent(boolean translucent) {
        setTranslucentStatusBar(translucent);
    }

    public void applyThemeToView(View view) {
        applyBackground(view);
    }

    public ThemeResourceManager getThemeConfig() {
        return getThemeManager();
    }

    public ThemeResourceManager getThemeHelper() {
        return getThemeManager();
    }

    public ThemeResourceManager getThemeInfo() {
        return getThemeManager();
    }

    public ThemeResourceManager getThemeState() {
        return getThemeManager();
    }

    /**
     * The colour of the toolbar's icons
     */
    protected int getToolbarColor() {
        // Used for the navigation icon tint in applyToolbarTheme and for menu icons in
        // themeMenuItems.
        return getThemeManager().getToolbarIconColor();
    }

    public boolean isNetworkAvailable() {
        return networkConnected;
    }

    protected void initToolbar() {
        // Reuses a toolbar already in the current layout, as in activity_base; otherwise one is
        // inflated with no parent and must be added to the hierarchy by the caller, as
        // setToolbarLayout does for vertical layouts.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, null);
        }
        initToolbar(toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Sets up the given toolbar: the page's own, or one in a fragment's own layout, which keeps its own menu and so
     * does not become the page's ActionBar (the ActionBar's menu is rebuilt from the page's options menu)
     */
    public void initToolbar(Toolbar toolbar) {
        // Sets only the field and the click listener; becoming the action bar is up to the caller.
        this.toolbar = toolbar;

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarClick();
            }
        });
    }

    public void onToolbarClick() {

    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // A null toolbar clears the action bar but keeps the earlier toolbar fields.
        if (toolbar != null) {
            this.toolbar = toolbar;
            toolbarView = toolbar;
        }
        super.setSupportActionBar(toolbar);
        if (shouldUseToolbarAsActionBar()) {
            setupActionBarUp();
        }
    }

    /**
     * Runs only when the toolbar serves as action bar: applies the up-arrow and home-button flags
     * and the navigation long-press.
     */
    protected void setupActionBarUp() {

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(shouldShowHomeAsUp());
            getSupportActionBar().setHomeButtonEnabled(isHomeButtonEnabled());
            setupNavLongClick(toolbar);
            // 56 dp gap between the navigation icon and the title.
            toolbar.setContentInsetStartWithNavigation(NeteaseMusicUtils.dpToPx(56.0F));
        }
    }

    public void setupNavLongClick(Toolbar toolbar) {
        // Close icon when isCloseIconMode() is true, otherwise the back arrow. The icon is set
        // before the private field is read because the toolbar creates its navigation button when
        // an icon is set; if the field reads null, no long-press is added.
        boolean show = isCloseIconMode();
        setNavigationIconForMode(toolbar, show);
        View homeView = (View) ReflectUtils.getField(Toolbar.class, toolbar, "mNavButtonView");
        if (homeView != null) {
            homeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onHomeNavigate();
                    return true;
                }
            });
        }
    }

    private void setNavigationIconForMode(Toolbar toolbar, boolean show) {
        toolbar.setNavigationIcon(show ? R.drawable.actionbar_close : R.drawable.actionbar_back);
    }

    protected void returnToMain() {
        // Opens the main page and plays a close exit animation with no enter animation.
        MainActivity.startForExit(this, false, false);
        overridePendingTransition(0, R.anim.activity_close_exit);
    }

    protected void inflateBaseLayout(int resId) {
        // Inflated with no parent, so layout params on the layout's root tag are not applied.
        View view = getLayoutInflater().inflate(resId, null);
        setBaseContentView(view);
    }

    protected void setBaseContentView(View contentView) {
        // The base layout supplies the toolbar and contentContainer; initToolbar finds that
        // toolbar and makes it the action bar before the page's view is added to fill the
        // container.
        super.setContentView(R.layout.activity_base);

        initToolbar();

        final ViewGroup contentContainer = findTypedView(R.id.contentContainer);
        contentContainer.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final View baseToolbar = findViewById(R.id.toolbar);
        // A page that makes its toolbar transparent means its content to lie under it, from the window's top (the
        // toolbar then pads itself by the status bar's height); an opaque toolbar keeps the content below it
        contentContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Drawable background = baseToolbar.getBackground();
                // under is true only for a visible toolbar whose background is a ColorDrawable
                // with alpha 0; any other kind of drawable counts as opaque.
                boolean under = baseToolbar.getVisibility() == View.VISIBLE && background instanceof ColorDrawable
                        && Color.alpha(((ColorDrawable) background).getColor()) == 0;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
                // getRule returns 0 when no BELOW rule is set, so this compares wanted and current
                // placement; e.g., under true with no rule means nothing changes and the frame
                // draws.
                if (under == (params.getRule(RelativeLayout.BELOW) == 0)) {
                    return true;
                }
                // Otherwise the rule flips (0 drops the anchor), a placeholder sharing the
                // toolbar's parent follows, and returning false cancels this frame so the relayout
                // is drawn instead. The listener stays attached, so later background changes are
                // followed too.
                params.addRule(RelativeLayout.BELOW, under ? 0 : R.id.toolbar);
                if (statusBarHolder != null && statusBarHolder.getParent() == baseToolbar.getParent()) {
                    statusBarHolder.setVisibility(under ? View.GONE : View.VISIBLE);
                }
                contentContainer.requestLayout();
                return false;
            }
        });
    }

    protected void inflateToolbarLayout(int resId) {
        // Inflated with no parent, like inflateBaseLayout.
        View view = getLayoutInflater().inflate(resId, null);
        setToolbarLayout(view);
    }

    protected void setToolbarLayout(View contentView) {
        // A vertical LinearLayout root becomes the content directly and gets the toolbar as its
        // first child; any other root goes into activity_base. addView throws if the toolbar
        // already has a parent.
        if (contentView instanceof LinearLayout && ((LinearLayout) contentView).getOrientation() == LinearLayout.VERTICAL) {
            initToolbar();
            super.setContentView(contentView);
            ((LinearLayout) contentView).addView(toolbar, 0);
        } else {
            setBaseContentView(contentView);
        }
    }

    protected void applyToolbarStyle() {
        // Nothing is styled before an action bar exists or when the subclass disables the toolbar;
        // the placeholder is then not added either.
        if (getSupportActionBar() == null || !isToolbarEnabled()) {
            return;
        }
        if (isToolbarThemed()) {
            styleToolbar();
        }
        if (isStatusBarTinted()) {
            updateStatusBar();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Layout first, then styling, so the toolbar and its parent exist when the placeholder is
        // inserted.
        onSetContentLayout(layoutResID);
        applyToolbarStyle();
    }

    /**
     * The layout part of setContentView(int); subclasses may do it their own way
     */
    protected void onSetContentLayout(int layoutResID) {
        if (isCustomContentView()) {
            setContentWithToolbar(layoutResID);
            // The mode comes from isTransparentStatusBar, true by default, so a wrapped page draws
            // behind a transparent status bar on API 19 and 21+.
            setTranslucentStatusBar(isTransparentStatusBar());
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * Same branching as onSetContentLayout, for a ready view.
     */
    protected void onSetContentView(View view) {
        if (isCustomContentView()) {
            setContentWithToolbar(view);
            setTranslucentStatusBar(isTransparentStatusBar());
        } else {
            super.setContentView(view);
        }
    }

    protected void setContentWithToolbar(int layoutResID) {
        inflateToolbarLayout(layoutResID);
    }

    protected void setContentWithToolbar(View view) {
        setToolbarLayout(view);
    }

    protected boolean hasToolbar() {
        return isCustomContentView();
    }

    protected void setTitleVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(visible);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The LayoutParams are used only when the view is not wrapped; the wrapped path sizes the
        // view itself.
        if (isCustomContentView()) {
            setContentWithToolbar(view);
            setTranslucentStatusBar(isTransparentStatusBar());
        } else {
            super.setContentView(view, params);
        }
        applyToolbarStyle();
    }

    /**
     * 将状态栏占位图 加入的背景中
     */
    protected void insertStatusBarHolder() {
        // Expects an attached toolbar and a placeholder with no parent. The placeholder goes at
        // the toolbar's index, just before it; if the toolbar is not found, index 0 is used.
        ViewGroup toolbarParent = (ViewGroup) toolbar.getParent();
        int index = 0;
        for (int i = 0; i < toolbarParent.getChildCount(); i++) {
            if (toolbarParent.getChildAt(i) == toolbar) {
                index = i;
                break;
            }
        }
        toolbarParent.addView(statusBarHolder, index);

        // In a RelativeLayout child order alone does not stack views, so the toolbar is anchored
        // below the view with id statusBarView, the id initStatusBar gives the placeholder.
        if (toolbarParent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.addRule(RelativeLayout.BELOW, R.id.statusBarView);
        }
    }

    protected void updateStatusBar() {
        // Needs an action bar and KitKat or later; the first call builds and inserts the
        // placeholder, later calls only restyle it for the current theme.
        if (getSupportActionBar() != null && DeviceUtils.isKitKatOrLater()) {
            if (statusBarHolder == null) {
                initStatusBar();
            } else {
                applyStatusBarStyle(statusBarHolder);
            }
        }

    }

    /**
     * Builds the status bar placeholder, above the toolbar
     */
    protected void initStatusBar() {
        statusBarHolder = createStatusBarHolder(R.id.statusBarView);
        insertStatusBarHolder();
    }

    public void applyStatusBarStyle(StatusBarHolderView statusBarHolder) {
        // Where an overlay window is supported, the white theme never makes the placeholder
        // translucent, and other themes do when their statusBarTranslucent colour is 0. The
        // background is applied in every case.
        if (DeviceUtils.supportsOverlayWindow()) {
            if (getThemeManager().isWhiteTheme()) {
                statusBarHolder.setStatusBarTranslucent(false);
            } else {
                boolean supportStatusBarTranslucent = getThemeManager().getColor(R.color.statusBarTranslucent) == 0;
                statusBarHolder.setStatusBarTranslucent(supportStatusBarTranslucent);
            }
        }
        statusBarHolder.setBackgroundDrawable(getStatusBarBackground());
    }

    /** createStatusBarView: the name MyPlaylistsFragment calls createStatusBarHolder by. */
    public StatusBarHolderView createStatusBarView(int id) {
        return createStatusBarHolder(id);
    }

    public StatusBarHolderView createStatusBarHolder(int id) {
        // The new placeholder is styled but not attached; insertStatusBarHolder or the caller adds
        // it.
        StatusBarHolderView statusBarHolder = new StatusBarHolderView(this);
        statusBarHolder.setId(id);
        applyStatusBarStyle(statusBarHolder);
        return statusBarHolder;
    }

    public ThemeResourceManager getThemeManager() {
        return NeteaseMusicApplication.getInstance().getThemeManager();
    }

    protected boolean shouldUseToolbarAsActionBar() {
        return true;
    }

    /**
     * Only with an action bar; styles whatever the toolbar field holds, which may be a bound
     * toolbar.
     */
    protected void styleToolbar() {
        if (getSupportActionBar() == null) {
            return;
        }

        applyToolbarTheme(toolbar);
    }

    protected void refreshPopupTheme() {
        setPopupTheme(toolbar);
    }

    protected void setPopupTheme(Toolbar toolbar) {
        // Night mode gets the night popup style, every other theme the normal one.
        toolbar.setPopupTheme(getThemeManager().isNightMode() ? R.style.Toolbar_PopupTheme_Night : R.style.Toolbar_PopupTheme_Normal);
    }

    protected void applyToolbarTheme() {
        if (toolbar != null) {
            applyToolbarTheme(toolbar);
        }
    }

    protected void applyToolbarStyle(Toolbar toolbar) {
        applyToolbarTheme(toolbar);
    }

    public void applyToolbarTheme(Toolbar toolbar) {
        // Background, icon tint, title and subtitle colours and popup theme are all reapplied, so
        // this can run again after a theme change. mutate() keeps the tint off other users of the
        // same drawable; a missing icon is skipped.
        toolbar.setBackgroundDrawable(getToolbarBackground());

        ThemeResourceManager themeManager = getThemeManager();

        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            ThemeUtils.tintDrawable(navigationIcon.mutate(), getToolbarColor());
        }
        toolbar.setTitleTextColor(getToolbarTextColor());
        toolbar.setSubtitleTextColor(getToolbarSubtitleColor());
        setPopupTheme(toolbar);
    }

    protected int getToolbarSubtitleColor() {
        ThemeResourceManager themeManager = getThemeManager();
        // White and night themes take the subtitle from the icon colour at alpha 127 of 255, about
        // half opacity; other themes read toolbarSubTextColor from the theme.
        return (themeManager.isWhiteTheme() || themeManager.isNightMode())
                ? ColorUtils.setAlphaComponent(themeManager.getToolbarIconColor(), 127)
                : themeManager.getColor(R.color.toolbarSubTextColor);
    }

    protected int getToolbarTextColor() {
        ThemeResourceManager themeManager = getThemeManager();
        // Same split as the subtitle, at full opacity.
        return (themeManager.isWhiteTheme() || themeManager.isNightMode())
                ? themeManager.getToolbarIconColor()
                : themeManager.getColor(R.color.toolbarTextColor);
    }

    public Drawable getToolbarBackground() {
        ThemeResourceManager themeManager = getThemeManager();
        // Pure colour themes get a new solid drawable: white for the white theme, nightY0 in night
        // mode, else the theme colour; other themes use the theme's toolbar_bg.
        // getStatusBarBackground follows the same rules with statusbar_bg.
        return themeManager.isPureColorTheme() ? new ColorDrawable(themeManager.isWhiteTheme() ? Color.WHITE : themeManager.isNightMode() ? getResources().getColor(R.color.nightY0) : themeManager.getThemeColor())
                : themeManager.getDrawable(R.drawable.toolbar_bg);
    }

    public Drawable getStatusBarBackground() {
        ThemeResourceManager themeManager = getThemeManager();
        return themeManager.isPureColorTheme() ? new ColorDrawable(themeManager.isWhiteTheme() ? Color.WHITE : themeManager.isNightMode() ? getResources().getColor(R.color.nightY0) : themeManager.getThemeColor())
                : themeManager.getDrawable(R.drawable.statusbar_bg);
    }

    public void applyContentTopMargin() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        int statusBarHeight = NeteaseMusicUtils.getStatusBarHeight(this);
        // Offset = status bar height plus, on KitKat and later, the extra status bar padding;
        // e.g., 72 px height and 0 px padding gives 72 px, where the shadow sits inside
        // android.R.id.content.
        int statusBarHeightWithPadding = (DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarPadding(this) : 0) + statusBarHeight;
        addShadowView(content, statusBarHeightWithPadding);
    }

    public void applyContentTopMarginWithTab() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        int statusBarHeight = NeteaseMusicUtils.getStatusBarHeight(this);
        // As applyContentTopMargin plus innerTabHeight; e.g., 72 px + 0 px padding + 120 px tab =
        // 192 px.
        int statusBarHeightWithPadding = (DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarPadding(this) : 0) + statusBarHeight + getResources().getDimensionPixelSize(R.dimen.innerTabHeight);
        addShadowView(content, statusBarHeightWithPadding);
    }

    /**
     * 默认情况下不显示此shadow,需要显示时调用上面的applyContentTopMargin
     */
    public void updateShadowVisibility() {
        View shadowView = findViewById(R.id.customThemeShadow);
        // White and night themes show the shadow, adding it on first need; other themes hide it if
        // present and never add it.
        if (getThemeManager().isWhiteTheme() || getThemeManager().isNightMode()) {
            if (shadowView == null) {
                applyContentTopMargin();
            } else {
                shadowView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }
    }

    protected void addShadowView(ViewGroup content, int statusBarHeightWithPadding) {
        // Only white and night themes get the shadow, and only once: an existing customThemeShadow
        // view stops a second insertion, and its margin is left as it was.
        if (getThemeManager().isWhiteTheme() || getThemeManager().isNightMode()) {
            if (findViewById(R.id.customThemeShadow) == null) {
                View shadow = LayoutInflater.from(this).inflate(R.layout.customtheme_shadow, null);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = statusBarHeightWithPadding;
                content.addView(shadow, lp);
            }
        }
    }

    /**
     * True switches the navigation icon to the close cross in setupNavLongClick.
     */
    protected boolean isCloseIconMode() {
        return false;
    }

    /**
     * Hooks that single pages override. The base has no drawer, invite type or hidden view of its
     * own, so nothing here calls them yet.
     */
    protected boolean isDrawerEnabled() {
        return true;
    }

    protected boolean isSettingPage() {
        return false;
    }

    protected void onInviteTypeChanged(int type) {
    }

    /**
     * Added to the window by attachHiddenView, and kept GONE
     */
    protected View hiddenView;

    protected void attachHiddenView() {
    }

    protected boolean needsTopMargin() {
        return false;
    }

    protected boolean needsTabMargin() {
        return false;
    }

    /**
     * Styles the contextual action bar by reading private fields of the support library's action
     * mode views by name. The body is wrapped in catch Throwable, so a mode of another class or a
     * field not found stops styling there without a crash; parts already applied stay.
     */
    private void themeActionMode(ActionMode mode) {
        try {
            ThemeResourceManager themeManager = NeteaseMusicApplication.getInstance().getThemeManager();
            final View contextView = (View) ReflectUtils.getField(StandaloneActionMode.class, mode, "mContextView");
            contextView.setBackgroundDrawable(getToolbarBackground());
            final Class viewClass = contextView.getClass();

            ImageView close = (ImageView) ReflectUtils.getField(viewClass, contextView, "mClose");
            close.setImageResource(R.drawable.actionbar_back);
            ThemeUtils.tintDrawable(close.getDrawable().mutate(), themeManager.getToolbarIconColor());
            // Title and subtitle views are looked up again on every layout change, since they may
            // not exist at the first one; each is recoloured when present.
            contextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    TextView title = (TextView) ReflectUtils.getField(viewClass, contextView, "mTitleView");
                    if (title != null) {
                        title.setTextColor(getToolbarTextColor());
                    }
                    TextView subTitle = (TextView) ReflectUtils.getField(viewClass, contextView, "mSubtitleView");
                    if (subTitle != null) {
                        subTitle.setTextColor(getToolbarSubtitleColor());
                    }
                }
            });

            // The menu view field is read from the context view's superclass.
            ViewGroup menuView = (ViewGroup) ReflectUtils.getField(viewClass.getSuperclass(), contextView, "mMenuView");
            ArrayList<TextView> list = new ArrayList<TextView>();
            collectMenuTextViews(menuView, list);
            if (list.size() > 0) {
                for (TextView tv : list) {
                    tv.setTextColor(getToolbarTextColor());
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.actionItemTextSize));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void themeMenu(Menu menu) {
        themeMenuItems(menu, toolbar);
    }

    /**
     * Icons in the menu model are tinted first. The toolbar's menu view, read by reflection, is
     * null until the toolbar has built it, and then only icons are tinted. Text items present now
     * are styled at once; if there are none yet, a hierarchy listener styles each
     * ActionMenuItemView as it is added, replacing any earlier hierarchy listener on that view.
     */
    public void themeMenuItems(Menu menu, final Toolbar toolbarLayout) {
        ThemeResourceManager themeManager = NeteaseMusicApplication.getInstance().getThemeManager();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                ThemeUtils.tintDrawable(item.getIcon().mutate(), getToolbarColor());
            }
        }

        final ViewGroup menuView = (ViewGroup) ReflectUtils.getField(Toolbar.class, toolbarLayout, "mMenuView");
        if (menuView == null) {
            return;
        }
        ArrayList<TextView> list = new ArrayList<TextView>();
        collectMenuTextViews(menuView, list);
        if (list.size() > 0) {
            for (TextView tv : list) {
                themeTextView(tv);
            }
        } else {
            menuView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ActionMenuItemView) {
                        ActionMenuItemView tv = (ActionMenuItemView) child;
                        themeTextView(tv);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }


    }

    private void themeTextView(TextView tv) {
        tv.setTextColor(getToolbarTextColor());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.actionItemTextSize));
    }

    /**
     * Depth-first; BadgeView children are neither collected nor searched, since a BadgeView fails
     * the first test and, being no ViewGroup, the second.
     */
    private void collectMenuTextViews(ViewGroup contextView, ArrayList<TextView> list) {
        int count = contextView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = contextView.getChildAt(i);
            if (child instanceof TextView && !(child instanceof BadgeView)) {
                list.add(((TextView) child));
            } else if (child instanceof ViewGroup) {
                collectMenuTextViews((ViewGroup) child, list);
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Styling runs after super so the mode's views exist.
        themeActionMode(mode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // While PlayService controls volume, Volume Up/Down change the player's volume and
                // are consumed, so the system volume stays; otherwise the platform handles them.
                if (PlayService.isVolumeControlEnabled()) {
                    PlayService.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onFocusChanged(hasFocus);
    }

    protected void onFocusChanged(boolean hasFocus) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Menu key is swallowed for both down and up events and reaches no handler, so it
        // never opens the options menu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept for closeOverflowMenu.
        this.optionsMenu = menu;

        // Items to move are collected first and the menu changed after the loop, so removals do
        // not shift the indexes being walked.
        ArrayList<MenuItem> invisibleFlagItems = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Integer.MAX_VALUE is the id of the shared more submenu built below, so that item is
            // never checked or moved.
            if (item.getItemId() == Integer.MAX_VALUE) {
                continue;
            }
            // The more submenu gets order 2000, so every other item must sort before it; an item
            // at 2000 or more fails at once with a RuntimeException.
            if (item.getOrder() >= 2000) {
                throw new RuntimeException("order can't >= 2000");
            }

            // mShowAsAction is read reflectively; null (field not found) leaves the item alone. 0
            // is SHOW_AS_ACTION_NEVER, so such items go into the more submenu.
            Integer attr = (Integer) ReflectUtils.getField(MenuItemImpl.class, item, "mShowAsAction");
            if (attr != null) {
                if (attr == 0) {
                    invisibleFlagItems.add(item);
                } else {
                    // ifRoom becomes always with the other bits kept, e.g., ifRoom|withText (1|4 =
                    // 5) becomes (5 & ~1) | 2 = 6, always|withText, so no item falls into the
                    // system overflow.
                    if ((attr & MenuItem.SHOW_AS_ACTION_IF_ROOM) == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                        MenuItemCompat.setShowAsAction(item, (attr & (~MenuItem.SHOW_AS_ACTION_IF_ROOM)) | MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }
        }
        if (invisibleFlagItems.size() > 0) {
            MenuItem moreMenuItem = menu.findItem(Integer.MAX_VALUE);
            SubMenu moreMenu;
            // An existing submenu is reused, so repeated prepares add no second one; items already
            // moved sit inside it and are not walked again.
            if (moreMenuItem == null) {
                moreMenu = menu.addSubMenu(Menu.NONE, Integer.MAX_VALUE, 2000, R.string.more);
            } else {
                moreMenu = moreMenuItem.getSubMenu();
            }
            moreMenu.setIcon(R.drawable.actionbar_more);
            MenuItemCompat.setShowAsAction(moreMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
            for (MenuItem item : invisibleFlagItems) {
                // Each item is rebuilt in the submenu from its group, id, order, title and icon
                // only; checked state, visibility, intent and listeners of the original are not
                // carried over.
                menu.removeItem(item.getItemId());//remove掉原先不可见menuItem
                moreMenu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle()).setIcon(item.getIcon());
            }
        }

        // Runs whenever the submenu exists, including prepares that moved nothing new.
        MenuItem overflowItem = menu.findItem(Integer.MAX_VALUE);
        if (overflowItem != null && overflowItem.hasSubMenu()) {
            updateOverflowMenu(overflowItem);
        }

        // Theming comes after all moves, so the more item's icon is tinted too.
        if (isToolbarEnabled()) {
            themeMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called once the common ("more") menu is built; subclasses set the state of its items here (items moved in keep no state)
     */
    protected void updateOverflowMenu(MenuItem overflowItem) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button enters the toolbar back chain.
                onToolbarBack();
                return true;
            // Taps on the more item itself log an event and reach onToolbarMenuItem; items inside
            // the submenu arrive with their own ids.
            case Integer.MAX_VALUE:
                EventLogger.logEvent("");
                onToolbarMenuItem(item);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void returnToMainAndClearCache() {
        MainActivity.startForExit(this, false, true);
        SharedPreferences preferences = AppPreferences.getPreferences();
        // The cache task runs only if autoClearCache is set, which defaults to false.
        if (preferences.getBoolean("autoClearCache", false)) {
            new ClearCacheActivity.ClearCacheTask(this, 0x111, false, null, null).execute(new Void[0]);
        }
    }

    protected void onToolbarMenuItem(MenuItem item) {

    }

    /**
     * 关闭通用菜单
     */
    protected void closeOverflowMenu() {
        // Does nothing until a menu has been prepared or when it has no more submenu.
        if (optionsMenu != null && optionsMenu.findItem(Integer.MAX_VALUE) != null &&
                optionsMenu.findItem(Integer.MAX_VALUE).getSubMenu() != null) {
            optionsMenu.findItem(Integer.MAX_VALUE).getSubMenu().close();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The task moves to the front only for a page that got a reorder-to-front intent, is not
        // the task root, and runs on API 19 with release 4.4.1 or 4.4.2, or on API 24 (N) or
        // later.
        boolean needMoveTask = Build.VERSION.SDK_INT == 19 && StringUtils.isNotBlank(Build.VERSION.RELEASE) && (Build.VERSION.RELEASE.equals("4.4.1") || Build.VERSION.RELEASE.equals("4.4.2"));
        if (hasNewIntent && (needMoveTask || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !isTaskRoot()) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    public void postPlayerEvent(int type, int arg0, int arg1, Object payload) {
        // The player calls below are forwarded to the application object; the activity keeps no
        // player state itself.
        NeteaseMusicApplication.getInstance().postPlayerEvent(type, arg0, arg1, payload);
    }

    public MusicInfo getPlayingMusic() {
        return NeteaseMusicApplication.getInstance().getPlayingMusic();
    }

    public Program getPlayingProgram() {
        return NeteaseMusicApplication.getInstance().getPlayingProgram();
    }

    public int getPlayerType() {
        return NeteaseMusicApplication.getInstance().getPlayerType();
    }

    public long getPlaySessionId() {
        return NeteaseMusicApplication.getInstance().getPlaySessionId();
    }

    public String getPlaySourceName() {
        return NeteaseMusicApplication.getInstance().getPlaySourceName();
    }

    public String getPlaySourceUrl() {
        return NeteaseMusicApplication.getInstance().getPlaySourceUrl();
    }

    public PlayExtraInfo getPlayExtraInfo() {
        return NeteaseMusicApplication.getInstance().getPlayExtraInfo();
    }

    public long getPlaySourceId() {
        PlayExtraInfo info = getPlayExtraInfo();
        // 0 when no extra play info exists; getPlaySourceType does the same.
        return info != null ? info.getSourceId() : 0;
    }

    public int getPlaySourceType() {
        PlayExtraInfo info = getPlayExtraInfo();
        return info != null ? info.getSourceType() : 0;
    }

    public boolean isPlayerActive() {
        return NeteaseMusicApplication.getInstance().isPlayerActive();
    }

    public void sendMessageToService(int what, int arg1, int arg2, Object obj) {
        NeteaseMusicApplication.getInstance().sendMessageToService(what, arg1, arg2, obj);
    }

    /** postPlayerAction: the name the playlist sheet calls sendPlayerMessage by. */
    public void postPlayerAction(int what, int arg1, int arg2, Object obj) {
        sendPlayerMessage(what, arg1, arg2, obj);
    }

    public void sendPlayerMessage(int what, int arg1, int arg2, Object obj) {
        sendMessageToService(what, arg1, arg2, obj);
    }

    public MusicInfo getCurrentMusic() {
        return getPlayingMusic();
    }

    public Program getCurrentProgram() {
        return getPlayingProgram();
    }

    /**
     * Whether the player holds a song or a program
     */
    public boolean hasPlayback() {
        // True when either a song or a program is loaded.
        return getPlayingMusic() != null || getPlayingProgram() != null;
    }

    public boolean hasPlayingMusic() {
        return hasPlayback();
    }

    public long getCurrentPlayId() {
        MusicInfo music = getPlayingMusic();
        // 0 when no song is loaded, even while a program plays.
        return music != null ? music.getId() : 0;
    }

    public int getPlaybackType() {
        return getPlayerType();
    }

    public int getPlayType() {
        return getPlayerType();
    }

    public long getPlaybackSourceId() {
        return getPlaySourceId();
    }

    /**
     * A program's own cover for a program, the album cover for a song
     */
    public String getCoverUrl() {
        // A program takes precedence over a song; null when neither is loaded.
        Program program = getPlayingProgram();
        if (program != null) {
            return program.getCoverUrl();
        }
        MusicInfo music = getPlayingMusic();
        return music != null ? music.getCoverUrl() : null;
    }

    /**
     * The album picture embedded in a local song
     */
    public String getCoverKey() {
        return NeteaseMusicApplication.getInstance().getInnerAlbumImage2();
    }

    public String getCoverImageUrl() {
        return getCoverKey();
    }

    @Override
    public ComponentName startService(Intent service) {
        // Services start through the application object's startService instead of this activity's
        // context.
        return NeteaseMusicApplication.getInstance().startService(service);
    }

}
