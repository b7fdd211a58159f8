/*
 * Lets a plugged-in MenuHandler take over the options menu and the back button; with no handler
 * set, the activity falls back to BaseActivity's behaviour. setMenuHandler invalidates the menu so
 * that onCreateOptionsMenu rebuilds it from the new handler.
 */
package com.netease.cloudmusic.activity;

import android.view.Menu;
import android.view.MenuItem;

public class ActionMenuActivity extends BaseActivity {
	public MenuHandler menuHandler;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	if(menuHandler!=null){
    		// Cleared first so that a rebuild after invalidateOptionsMenu doesn't keep the
    		// previous handler's items.
    		menu.clear();
    		menuHandler.onCreateMenu(menu);
    	}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	// The handler is only notified here; the return value still comes from the default
    	// handling.
    	if(menuHandler!=null){
    		menuHandler.onMenuItemSelected(item);
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void handleBackPressed() {
		// While a handler is set it owns back entirely, and the default back is skipped.
		if(menuHandler!=null){
			menuHandler.onBack();
		}else{
			super.handleBackPressed();
		}
	}

	/**
	 * Binding a phone after login: no back arrow
	 */
	public void applyBindAfterLoginMode() {
		setHomeAsUpEnabled(false);
	}

	/**
	 * A hook for pages that keep several fragments; nothing in this class calls it.
	 */
	protected void showFragment(int itemId) {
	}

	public void setMenuHandler(MenuHandler handler) {
    	menuHandler = handler;
    	invalidateOptionsMenu();
    }
    
    public static interface MenuHandler{
    	void onCreateMenu(Menu menu);
    	void onMenuItemSelected(MenuItem item);
    	void onBack();
    }
}
