/*
 * Base fragment that defers and de-duplicates data loading. reload() stores the arguments. It
 * calls the subclass's loadData() at once when the view exists and either nothing is loaded yet or
 * shouldReload() agrees. If the view does not exist yet, it flags a pending load that
 * onActivityCreated() replays. Fragments that report isTabPage() also unlock the host's mini
 * player bar once created, lock it again on detach and hide it on resume.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.EmptyToastView;
import com.netease.cloudmusic.ui.PagerListView;

public abstract class BaseFragment extends TrackedFragment {
    /**
     * Set once loadData() has run for the current view, and cleared when a reload arrives before
     * the view exists, so the replayed load is not skipped.
     */
    private boolean loaded = false;
    private boolean pendingLoad = false;
    /**
     * Arguments of the latest reload(), kept for the deferred replay and reused by the empty-toast
     * retry.
     */
    private Bundle pendingArgs;
    
    protected ThemeResourceManager getThemeManager(){
    	return NeteaseMusicApplication.getInstance().getThemeManager();
    }

    protected boolean isNightMode() {
        return getThemeManager().isNightMode();
    }

    protected boolean shouldReload(Bundle args) {
        return false;
    }

    protected abstract void loadData(Bundle args);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Replays a reload() that came in before the view existed; the finally clears the flag
            // even if loading throws.
            if (pendingLoad) {
                reload(pendingArgs);
            }
        } finally {
            pendingLoad = false;
        }
        FragmentActivity activity = getActivity();
        if (isTabPage() && activity instanceof MiniPlayerBaseActivity) {
            ((MiniPlayerBaseActivity) activity).setMiniBarLock(false);
        }
    }

    /**
     * Does nothing while detached, so arguments are not stored then. Example: the first call with
     * a view loads and sets loaded; a second call is ignored unless shouldReload(args) returns
     * true.
     */
    public void reload(Bundle args) {
        if (getActivity() != null) {
            pendingArgs = args;
            if (getView() == null) {
                pendingLoad = true;
                loaded = false;
            } else if (!loaded || shouldReload(args)) {
                loadData(args);
                loaded = true;
            }
        }
    }

    public void tryLoadData(Bundle args) {
        reload(args);
    }

    public void handleArguments(Bundle args) {
        reload(args);
    }

    public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void bindRetryListener(EmptyToastView toast) {
        toast.setEmptyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls loadData() directly, bypassing the loaded check, and falls back to the
                // host activity's intent extras when no reload arguments were stored.
                loadData(pendingArgs != null ? pendingArgs : getActivity().getIntent().getExtras());
            }
        });
    }

	/**
	 * Each of these variants only installs the same retry listener.
	 */
	public void assignEmptyToast(EmptyToastView toast) {
		bindRetryListener(toast);
	}

	public void setupEmptyToast(EmptyToastView toast) {
		bindRetryListener(toast);
	}

	public void bindEmptyToast(EmptyToastView toast) {
		bindRetryListener(toast);
	}

	public void setEmptyToast(EmptyToastView toast) {
		bindRetryListener(toast);
	}

	public void initEmptyToast(EmptyToastView toast) {
		bindRetryListener(toast);
	}

    public boolean isTabPage() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (isTabPage() && activity instanceof MiniPlayerBaseActivity) {
            ((MiniPlayerBaseActivity) activity).setMiniBarLock(true);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        if (isTabPage()) {
            ((MiniPlayerBaseActivity)getActivity()).setMiniBarVisible(false);
        }
    }
    
	protected boolean isActivityGone() {
		Activity activity = getActivity();
		return activity == null || activity.isFinishing();
	}
	
	protected boolean popBackStackSafely() {
		// Returns false without popping when the activity is null or finishing, and also when the
		// pop throws IllegalStateException.
		if (isActivityGone())
			return false;
		try {
			((BaseActivity) getActivity()).getSupportFragmentManager()
					.popBackStack();
			return true;
		} catch (IllegalStateException ex) {
			// the pop was refused; report failure below
		}
		return false;
	}
	
	protected boolean isUnavailable() {
		// True when the activity is gone or the fragment is not added.
		return isActivityGone() || !isAdded();
	}

	protected boolean isFragmentActive() {
		return !isUnavailable();
	}

	/**
	 * Gives a list header the page background of the current theme.
	 */
	protected void initHeaderView(View headerView) {
		applyBackground(headerView);
	}

	protected void applyBackground(View view) {
		// Picks the night or normal background colour according to the theme manager's current
		// mode.
		view.setBackgroundColor(getResources().getColor(
				isNightMode() ? R.color.nightNormalBackground
						: R.color.normalBackground));
	}

	protected void setupBaseViews(View view) {
		applyBackground(view);
	}
	
	protected int getColorSafe(int resId){
		// Returns 0 instead of failing when the fragment is detached.
		return getActivity()!=null ?  getActivity().getResources().getColor(resId):0;
	}

	protected void stopPagerLoading(PagerListView<?> lv){
		if (lv != null) {
			lv.scrollToTop();
		}
	}

}
