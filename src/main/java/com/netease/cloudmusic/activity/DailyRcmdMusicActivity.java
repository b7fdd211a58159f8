/*
 * Shows the daily recommendation list with an optional batch-management layer on top of it. The
 * list fragment comes from the layout and is reloaded with the intent's extras both in onCreate
 * and on each new intent, because REORDER_TO_FRONT reuses a running instance. manageMusicList adds
 * the management fragment under MANAGE_FRAGMENT_TAG, and finding that tag is the only record of
 * management mode, which the menu, the select-all item and back all consult. The management
 * fragment reports back through updateSelectedCount and setCheckedAll, and each of them rebuilds
 * the menu.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.DailyRcmdMusicFragment;
import com.netease.cloudmusic.fragment.DailyRcmdMusicPlayFragment;

/**
 * Daily song recommendations. Batch management puts DailyRcmdMusicPlayFragment over the list (on the back stack), the title shows how many are chosen,
 * and the menu toggles select-all.
 */
public class DailyRcmdMusicActivity extends MiniPlayerBaseActivity {
    private static final String MANAGE_FRAGMENT_TAG = "DailyRcmdManageFragment";
    private static final int MENU_CHECK_ALL = 1;

    private DailyRcmdMusicFragment dailyRcmdMusicFragment;
    private boolean checkedAll;

    public static void launch(Context context) {
        startWithTargetMusic(context, 0);
    }

    /**
     * Once open, the list scrolls to the song musicId
     */
    public static void startWithTargetMusic(Context context, long musicId) {
        Intent intent = new Intent(context, DailyRcmdMusicActivity.class);
        intent.putExtra("TARGET_MUSIC_ID", musicId);
        // Brings an existing instance forward instead of creating another; that instance then
        // receives the new extras in onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dailyRcmdMusic);
        setContentView(R.layout.activity_daily_rcmd_music);
        dailyRcmdMusicFragment = (DailyRcmdMusicFragment) getSupportFragmentManager().findFragmentById(R.id.dailyRcmdMusicFragment);
        dailyRcmdMusicFragment.reload(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest extras for any later read.
        setIntent(intent);
        dailyRcmdMusicFragment.reload(intent.getExtras());
    }

    public DailyRcmdMusicFragment getDailyRcmdMusicFragment() {
        return dailyRcmdMusicFragment;
    }

    private boolean isManaging() {
        return getSupportFragmentManager().findFragmentByTag(MANAGE_FRAGMENT_TAG) != null;
    }

    public void manageMusicList() {
        // A second call while management is open adds nothing.
        if (isManaging()) {
            return;
        }
        // Each management session starts with nothing checked, so the menu first reads "check all"
        // and the title shows 0.
        checkedAll = false;
        Fragment manageFragment = Fragment.instantiate(this, DailyRcmdMusicPlayFragment.class.getName(), null);
        getSupportFragmentManager().beginTransaction().add(R.id.dailyRcmdContainer, manageFragment, MANAGE_FRAGMENT_TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        updateSelectedCount(0);
    }

    public void updateSelectedCount(int count) {
        setTitle(getString(R.string.selectedMusicCount, count));
        supportInvalidateOptionsMenu();
    }

    public void setCheckedAll(boolean checkedAll) {
        this.checkedAll = checkedAll;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isManaging()) {
            // The label follows checkedAll: true shows the cancel text, false the check-all text.
            menu.add(Menu.NONE, MENU_CHECK_ALL, Menu.NONE, checkedAll ? R.string.cancelCheckAll : R.string.checkAll)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CHECK_ALL) {
            DailyRcmdMusicPlayFragment manageFragment = (DailyRcmdMusicPlayFragment) getSupportFragmentManager().findFragmentByTag(MANAGE_FRAGMENT_TAG);
            if (manageFragment != null) {
                // Asks for the opposite of the current state; checkedAll itself is not changed
                // here, only when setCheckedAll is called.
                manageFragment.setSelectAll(!checkedAll);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleBackPressed() {
        // Checked before super runs, so the decision reflects the state at the moment of the
        // press, not what super leaves behind.
        boolean managing = isManaging();
        super.handleBackPressed();
        if (managing) {
            // Puts back the normal title in place of the count set by updateSelectedCount, and
            // rebuilds the menu so the select-all item goes away.
            setTitle(R.string.dailyRcmdMusic);
            supportInvalidateOptionsMenu();
        }
    }
}
