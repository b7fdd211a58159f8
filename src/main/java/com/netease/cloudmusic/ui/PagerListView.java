/*
 * Pages data into the list through a caller-supplied DataLoader. loadData starts a PageLoadTask
 * whose background step calls fetchList; its result goes into the wrapped BaseListAdapter, and
 * then onDataLoaded is called. Two flags pick the kind of load. While firstLoad is set, a load may
 * show progress in the empty toast footer and replaces any existing items. Later loads show the
 * loading footer and append, and noMoreData stops loading altogether. Stopping a scroll within two
 * rows of the end starts the next load. Footers must be added before setAdapter, and the mini
 * player stub, once added, refuses any later footer.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.exception.ErrorMessageException;
import com.netease.cloudmusic.fragment.BaseFragment;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.listener.ThemeChangeListener;
import com.netease.cloudmusic.utils.LogWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagerListView<T> extends ListView implements AbsListView.OnScrollListener,
		ThemeChangeListener {

	/**
	 * fetchList is called from the task's background step; onDataLoaded and onLoadError are called
	 * from its result and error callbacks.
	 */
	public static abstract interface DataLoader<T> {
		public abstract void onLoadError(Throwable error);

		public abstract void onDataLoaded(PagerListView<T> listView, List<T> list);

		public abstract List<T> fetchList();
	}

	private class PageLoadTask extends NeteaseAsyncTask {
		public PageLoadTask(Context context) {
			super(context);
			// The fragment is read when the task is built, so initWithFragment must run before
			// loadData for the task to be bound to it.
			setFragment(PagerListView.this.fragment);
		}

		public PageLoadTask(Context context, int messageResId) {
			super(context, messageResId);
			setFragment(PagerListView.this.fragment);
		}

		protected List<T> fetchPage(Void... params) {
			return PagerListView.this.dataLoader.fetchList();
		}

		/**
		 * Keeps an ErrorMessageException for getTaskError. Shows empty content only on a first
		 * load whose adapter is still empty. The loading footer is hidden here only when a loader
		 * is set.
		 */
		@Override
		protected void onError(Throwable error) {
			super.onError(error);
			if (error instanceof ErrorMessageException) {
				PagerListView.this.taskResult = (ErrorMessageException) error;
			}
			if ((PagerListView.this.isProcessErrorEmpty())
					&& (emptyToast != null) && (firstLoad)
					&& (PagerListView.this.getRealAdapter() != null)
					&& (PagerListView.this.getRealAdapter().isEmpty())) {
				PagerListView.this.emptyToast.showEmptyContent();
			}
			if (PagerListView.this.dataLoader != null) {
				PagerListView.this.dataLoader.onLoadError(error);
				// Passing noMoreData collapses the footer when no further pages will come.
				PagerListView.this.hideLoadingFooter(noMoreData);
			}
		}

		@Override
		protected void onTaskCancelled() {
			super.onTaskCancelled();
			if (PagerListView.this.cancelListener != null)
				PagerListView.this.cancelListener.onCancel();
			// loadData cancels the old task and assigns the new one in the same call, so by the
			// time the old task's cancel callback runs, loadTask no longer points to it. Only the
			// current task's cancellation hides the footer.
			if (loadTask == this) {
				PagerListView.this.hideLoadingFooter(noMoreData);
			}
			if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.FINISHED)
					&& (emptyToast != null) && (firstLoad)) {
				emptyToast.showEmptyContent();
			}
		}

		/**
		 * Hides the empty toast, adds the page to the adapter, tells the loader, then leaves
		 * first-load mode and hides the footer. The later steps still run if an earlier one
		 * throws.
		 */
		public void onLoadSuccess(List<T> list) {
			if (emptyToast != null) {
				try {
					emptyToast.hide();
				} catch (RuntimeException e) {
					e.printStackTrace();
					Map map = new HashMap();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					map.put("exception", sw.toString());
					Thread mt = Looper.getMainLooper().getThread();
					Thread ct = Thread.currentThread();
					map.put("mainThread", mt.getName() + " " + mt.getId());
					map.put("currentThread", ct.getName() + " " + ct.getId());
					pw.close();
					LogWriter.logWithParams("cm_9", map);
				}

			}
            BaseListAdapter<T> adapter = getRealAdapter();
            if(adapter != null) {
                // A first load replaces the rows instead of appending. Example: 20 rows are shown,
                // then resetState and loadData bring 20 new ones, and the list holds 20 rather
                // than 40.
                if(firstLoad && !adapter.isEmpty()){
                    adapter.clearItems();
                }
                // A null list leaves the adapter unchanged, but onDataLoaded still receives null.
                if(list != null){
                    adapter.addItems(list);
                }
            }
			hideScrollBar();
			// Loader exceptions are printed and swallowed so firstLoad still flips and the footer
			// is still hidden.
			try {
				PagerListView.this.dataLoader.onDataLoaded(
						PagerListView.this, list);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (firstLoad) {
				firstLoad = false;
			}
			hideLoadingFooter(noMoreData);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Clears the previous error so getTaskError reports only this task's failure.
			PagerListView.this.taskResult = null;
		}

        @Override
        protected Object runInBackground(Object[] params) {
           return fetchPage((Void[])params);
        }

        @Override
        public void onResult(Object result) {
           onLoadSuccess((List<T>)result);
        }
    }

	/**
	 * Notified by setMiniPlayerStubHeight each time the stub is sized.
	 */
	private MiniBarChangeListener miniBarListener;

	public static abstract interface CancelListener {
		public abstract void onCancel();
	}

	public static abstract interface MiniBarChangeListener {
		public abstract void onVisibilityChanged(boolean visable);
	}


	/**
	 * Keeps the IndexBar's bottom margin equal to the stub height while the bar is visible, and 0
	 * otherwise. The height is read when the callback runs, after setMiniPlayerStubHeight has set
	 * the new layout params.
	 */
	public MiniBarChangeListener miniBarListenerFor(final RelativeLayout.LayoutParams lp, final IndexBar ib) {
		return new MiniBarChangeListener() {

			@Override
			public void onVisibilityChanged(boolean visable) {
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, visable ? getMiniPlayerBarStubHeight() : 0);
				ib.setLayoutParams(lp);
			}
		};
	}

	public void setOnMiniBarChangeListener(MiniBarChangeListener al) {
		miniBarListener = al;
	}


	/**
	 * Whether a theme shadow is drawn over the top edge of the list.
	 */
	private boolean themeShadowEnabled = true;

	public void setNeedThemeShadow(boolean isNeed) {
		themeShadowEnabled = isNeed;
	}

    public void setOnCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	/**
	 * Stores the listener instead of installing it. The list itself stays the real scroll
	 * listener, because init passes this to the superclass, and onScroll and onScrollStateChanged
	 * forward to the stored one.
	 */
	@Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

	/**
	 * With this off, the first load builds a plain task: no loading state in the empty toast and
	 * no loading message.
	 */
	public void disableAutoLoad() {
		autoLoadEnabled = false;
	}

	@SuppressWarnings("unchecked")
	public BaseListAdapter<T> getRealAdapter() {
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return (BaseListAdapter<T>) ((HeaderViewListAdapter) adapter)
					.getWrappedAdapter();
		}
		return (BaseListAdapter<T>) adapter;
	}

	public void setDataLoader(DataLoader<T> dl) {
		dataLoader = dl;
	}

	public void initWithFragment(BaseFragment fragment, DataLoader<T> dl) {
		this.fragment = fragment;
		this.dataLoader = dl;
	}

	public void setDataLoader(BaseFragment fragment, DataLoader<T> dl) {
		initWithFragment(fragment, dl);
	}

	private void showScrollBar() {
		this.setVerticalScrollBarEnabled(true);
	}

	private void hideScrollBar() {
		this.setVerticalScrollBarEnabled(false);
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		if (footerStubAdded)
			throw new RuntimeException(
					"can't add footerView after minPlayerBarStub was added");
		super.addFooterView(v, data, isSelectable);
	}

    private void init(Context context) {
		// Calls the superclass directly, since the overridden setOnScrollListener would only store
		// the listener.
		super.setOnScrollListener(this);
		this.context = context;
		this.setDividerHeight(0);
		this.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.setCacheColorHint(Color.TRANSPARENT);
		ThemeUtils.applyThemeColor(this, NeteaseMusicApplication.getInstance()
				.getThemeManager().getThemeColor());
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The stub is added at most once, and only for a MiniPlayerBaseActivity with the stub
		// enabled. It goes in before super.setAdapter so it ends up among the wrapped footers. It
		// has no layout params until setMiniPlayerStubHeight runs.
		if (!footerStubAdded) {
			if (context instanceof MiniPlayerBaseActivity && miniPlayerStubEnabled) {
				miniPlayerStub = new View(context);
				miniPlayerStub.setClickable(true);
				addFooterView(miniPlayerStub);
				footerStubAdded = true;
			}
		}
		super.setAdapter(adapter);
	}

	/**
	 * Has effect only if called before setAdapter.
	 */
	public void setNeedMiniPlayerStub(boolean is) {
		miniPlayerStubEnabled = is;
	}

	public void setMiniPlayerStubVisible(boolean is) {
		setMiniPlayerStubHeight(
				is,
				NeteaseMusicApplication.getInstance().getThemeManager()
						.getDimension(R.dimen.listPlaceHoldItemHeight));
	}

	public void setMiniPlayerStubHeight(boolean is, int height) {
		if (miniPlayerStub != null) {
			// Hiding forces height 0. New layout params are set only when the height changes, yet
			// the listener is told on every call. Nothing happens when there is no stub.
			if (!is)
				height = 0;
			if (miniPlayerStub.getLayoutParams() == null
					|| miniPlayerStub.getLayoutParams().height != height) {
				miniPlayerStub.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, height));
			}
			if (miniBarListener != null)
				miniBarListener.onVisibilityChanged(is);
		}
	}

	public int getMiniPlayerBarStubHeight(){
		// Returns 0 when there is no stub or it has not been sized yet.
		if(miniPlayerStub != null && miniPlayerStub.getLayoutParams()!= null)
			return miniPlayerStub.getLayoutParams().height;
		return 0;
	}


    /**
     * Keeps the last rows clear of a bar of the given height that covers the list's bottom.
     */
    public void addBottomPlaceholder(Context context, int height) {
        View placeholder = new View(context);
        placeholder.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
        addFooterView(placeholder, null, false);
    }

    /** init: the name SimilarRecommendActivity calls addEmptyToast by. */
    public void init() {
        addEmptyToast();
    }

    public void addEmptyToast() {
		// Throws if an adapter is set or a toast already exists; initEmptyView is the variant that
		// tolerates an existing toast.
		if (getRealAdapter() != null || emptyToast != null) {
			throw new RuntimeException(
					"can't add EmptyContentToast after setAdapter or EmptyContentToast is exist");
		}
		emptyToast = new EmptyToastView(getContext());
		addFooterView(emptyToast);
	}

	public EmptyToastView getEmptyToast() {
		return emptyToast;
	}

	public void showEmptyResource(int resourceId) {
		// Ids of 0 or below are ignored, and the toast keeps its current state.
		if (resourceId > 0) {
			showEmptyText(getResources().getString(resourceId));
		}
	}

	public void showEmptyView(int resourceId) {
		showEmptyResource(resourceId);
	}

	public void showEmptyView(int resourceId, boolean clickable) {
		showEmptyResourceWithState(resourceId, clickable);
	}

	public void showEmptyText(String text) {
		showEmptyTextWithState(text, false);
	}

	public void showEmptyResourceWithState(int resourceId, boolean clickable) {
		if (resourceId > 0) {
			showEmptyTextWithState(getResources().getString(resourceId),
					clickable);
		}
	}

	public void showEmptyTextWithState(String text, boolean clickable) {
		if (emptyToast != null) {
			emptyToast.setText(text);
		}
		updateEmptyToast(clickable);
	}

	public void showEmptySpannable(Spannable s, boolean clickable) {
		if (emptyToast != null) {
			// The span movement method makes clickable spans in the text respond to touch; the
			// line height is 1.4 times the normal spacing.
			emptyToast.getTextView().setMovementMethod(
					TextViewFixTouchConsume.SpanTouchMovement.getInstance());
			emptyToast.getTextView().setLineSpacing(0, 1.4f);
			emptyToast.setText(s);
		}
		updateEmptyToast(clickable);
	}

	public void showEmptyToast(int resourceId) {
		showEmptyResource(resourceId);
	}

	public void showEmptyToast(int resourceId, boolean clickable) {
		showEmptyResourceWithState(resourceId, clickable);
	}

	public void showEmptyToast() {
		updateEmptyToast(false);
	}

	public void updateEmptyToast(boolean clickable) {
		if (emptyToast != null) {
			// Always switches to the clickable empty state first, then turns clicking off unless
			// it was asked for.
			emptyToast.showClickableEmpty();
			if (!clickable) {
				emptyToast.disableClick();
			}
		}
	}

	public void resetEmptyToast() {
		if (emptyToast != null) {
			emptyToast.hide();
		}
	}

	public void addLoadingFooter() {
		// Adds the footer only before setAdapter, and not when one is already among the footers.
		// It starts hidden.
		if (getRealAdapter() == null
				&& (!(loadingFooter != null && getFooterViewsCount() > 0))) {
			loadingFooter = LayoutInflater.from(getContext()).inflate(
					R.layout.listview_footer_loading, null);
			addFooterView(loadingFooter);
			hideLoadingFooter(false);
		}
	}

	public void setLoadingFooterTextColor(int color) {
		if (loadingFooter != null) {
			TextView tv = (TextView) loadingFooter
					.findViewById(R.id.loading_view_text);
			tv.setTextColor(color);
		}
	}

	public View getLoadingFooter() {
		return loadingFooter;
	}

	public void hideLoadingFooter(boolean close) {
		if (getFooterViewsCount() > 0 && loadingFooter != null) {
			loadingFooter.setVisibility(View.GONE);
			// Closing also sets the top padding to -500; showLoadingFooter resets it to 0. Footer
			// dividers are turned off even when no footer exists.
			if (close)
				loadingFooter.setPadding(loadingFooter.getPaddingLeft(), -500,
					loadingFooter.getPaddingRight(),
					loadingFooter.getPaddingBottom());
		}
		setFooterDividersEnabled(false);
	}

	public void showLoadingFooter() {
		if (getFooterViewsCount() > 0 && loadingFooter != null) {
			loadingFooter.setVisibility(View.VISIBLE);
			loadingFooter.setPadding(loadingFooter.getPaddingLeft(), 0,
					loadingFooter.getPaddingRight(),
					loadingFooter.getPaddingBottom());
			setFooterDividersEnabled(true);
		}
	}

	/**
	 * True when there is no loading footer or it is already showing.
	 */
	private boolean isLoadMoreBlocked() {
		// For later pages a visible footer means a page is already loading, and without a footer
		// there is nowhere to show progress, so loadData returns in both cases.
		return getFooterViewsCount() <= 0 || loadingFooter == null
				|| loadingFooter.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		showScrollBar();
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			hideScrollBar();
			// Rows below the visible ones, footers included. Example: count 50, first visible 40,
			// child count 8 gives 50−40−8 = 2, which is at most 2, so the next page loads unless a
			// task is running or no adapter is set.
			if (view.getCount() - view.getFirstVisiblePosition()
					- view.getChildCount() <= 2) {
				if (!isLoading()) {
					if (getAdapter() != null) {
						loadData();
					}
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		default:
			break;
		}

		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void loadData() {
		if (!noMoreData) {
			// A later page is refused while the footer is missing or already showing.
			// showLoadingFooter then makes it visible, which blocks further later pages until
			// hideLoadingFooter runs.
			if (!firstLoad && isLoadMoreBlocked())
				return;
			if (!firstLoad) {
				showLoadingFooter();
			}
			// The previous task is cancelled before loadTask is replaced, so at most one task is
			// tracked.
			cancelLoad();
			if (autoLoadEnabled && firstLoad) {
				if (emptyToast != null) {
					loadTask = new PageLoadTask(getContext());
					// The loading state appears in the toast only while the adapter is empty,
					// leaving shown rows untouched.
					if ((getRealAdapter() != null)
							&& (getRealAdapter().isEmpty())) {
						emptyToast.showLoading();
					}
				} else {
					loadTask = new PageLoadTask(getContext(), R.string.loading);
				}
			} else {
				loadTask = new PageLoadTask(getContext());
			}
			loadTask.doExecute(new Void[0]);
		}
	}

	public void reloadData(boolean autoLoadEnabled) {
		// Unlike pauseLoadMore, this sets the flag before loading and it stays set for later
		// loads.
		this.autoLoadEnabled = autoLoadEnabled;
		loadData();
	}

	public void markNoMoreData() {
		noMoreData = true;
	}

	public void markHasMoreData() {
		noMoreData = false;
	}

	public void setIfHasMoreData(boolean ifHasMoreData) {
		this.noMoreData = !ifHasMoreData;
	}

	public void markNotFirstLoad() {
		firstLoad = false;
	}

	public boolean hasMoreData() {
		return !noMoreData;
	}

	public void clearData() {
		// Empties the adapter and cancels the pending task, then resetState makes the next load a
		// first load again.
		if (getRealAdapter() != null) {
			getRealAdapter().replaceAll(new ArrayList<T>());
		}
		cancelLoad();
		this.setSelection(0);
		resetState();
	}

	public void scrollToTop() {
		setListViewToPosition(0);
	}

	public void setListViewToPosition(final int index) {
		// Stops any fling first; the selection is posted 100 ms later.
		cancelTouch();
		this.postDelayed(new Runnable() {
			public void run() {
				setSelection(index);
			}
		}, 100L);
	}

	public void smoothScrollToTop() {
		this.smoothScrollToPosition(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels loading so no page arrives after detach, and unregisters from the activity,
		// undoing onAttachedToWindow.
		if (emptyToast != null) {
			emptyToast.getViewFlipper().onDetachedFromWindow();
		}
		cancelLoad();
        if (context instanceof MiniPlayerBaseActivity) {
            ((MiniPlayerBaseActivity) context).removePagerListView(this);
            ((MiniPlayerBaseActivity) context).removeThemeListener(this);
        }
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        if (context instanceof MiniPlayerBaseActivity) {
            ((MiniPlayerBaseActivity) context).addPagerListView(this);
            ((MiniPlayerBaseActivity) context).addThemeListener(this);
        }
    }

	public PagerListView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		init(context);
	}

	public PagerListView(Context context, AttributeSet attributes) {
		super(context, attributes);
		init(context);
	}

	public PagerListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * True until a page arrives or markNotFirstLoad runs; resetState sets it back.
	 */
	private boolean firstLoad = true;
	private boolean autoLoadEnabled = true;
	/**
	 * The most recent task; each loadData replaces it, and cancelLoad does not clear it.
	 */
	private PageLoadTask loadTask;
	/**
	 * Once true, addFooterView throws.
	 */
	private boolean footerStubAdded = false;
	private boolean miniPlayerStubEnabled = true;
	private EmptyToastView emptyToast;
	private DataLoader<T> dataLoader;
	private View loadingFooter;
	/**
	 * While true, loadData does nothing and hiding the footer collapses it.
	 */
	private boolean noMoreData = false;
	private CancelListener cancelListener;
	private BaseFragment fragment;
	/**
	 * The ErrorMessageException from the latest task, or null.
	 */
	private ErrorMessageException taskResult = null;
	private View miniPlayerStub;
	private OnScrollListener scrollListener;
	/**
	 * The constructor's context, used for the MiniPlayerBaseActivity checks.
	 */
	Context context;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the shadow overlays the top rows. Only the night and white
		// themes have one, and y being 0 leaves the canvas unmoved.
		super.dispatchDraw(canvas);
		if (themeShadowEnabled) {
			ThemeResourceManager tm = NeteaseMusicApplication.getInstance()
					.getThemeManager();
			Drawable shadowDra = null;
			if (tm.isNightTheme()) {
				shadowDra = getResources().getDrawable(
						R.drawable.actionbar_tab_shadow_skin_night);
			} else if (tm.isWhiteTheme()) {
				shadowDra = getResources().getDrawable(
						R.drawable.actionbar_tab_shadow_skin_white);
			}
			if (shadowDra != null) {
				int y = 0;
				shadowDra.setBounds(0, 0, getWidth(),
						shadowDra.getIntrinsicHeight());
				canvas.translate(0, y);
				shadowDra.draw(canvas);
			}
		}
	}

	@Override
	public void onThemeChanged() {
		// Called through the theme listener registered in onAttachedToWindow.
		ThemeUtils.applyThemeColor(this, NeteaseMusicApplication.getInstance()
				.getThemeManager().getThemeColor());
		invalidate();
	}

	private boolean processErrorEmpty = true;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Any Throwable from ListView touch handling is logged with the context and the list and
		// swallowed; the event then counts as unhandled.
		try {
			result = super.onTouchEvent(ev);
		} catch (Throwable e) {
			e.printStackTrace();
			Map map = new HashMap();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			map.put("exception", sw.toString());
			pw.close();
			map.put("context", getContext().toString());
			map.put("list", this.toString());
			LogWriter.logWithParams("cm_51", map);
		}
		return result;
	}

	@Override
	protected void layoutChildren() {
		try {
			super.layoutChildren();
		} catch (Throwable e) {
			e.printStackTrace();
			Map map = new HashMap();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			map.put("exception", sw.toString());
			pw.close();
			// Logs the base context unwrapped from a ContextThemeWrapper along with the original
			// one, and the adapter's class name.
			Context ctx = context;
			if (ctx instanceof ContextThemeWrapper) {
				ctx = ((ContextThemeWrapper) ctx).getBaseContext();
			}
			map.put("context", ctx.toString() + "," + context);
			map.put("adapter",
					getRealAdapter() != null ? getRealAdapter().getClass()
							.getName() : null);
			LogWriter.logWithParams("cm_2", map);
		}
	}

	public String getTaskError() {
		return taskResult != null ? taskResult.getErrorMessage() : null;
	}

	public void cancelLoad() {
		// Passes true to allow interrupting the running fetch.
		if (loadTask != null)
			loadTask.cancel(true);
	}
	public boolean isProcessErrorEmpty() {
		return processErrorEmpty;
	}

	public void setNeedProcessErrorEmpty(boolean processErrorEmpty) {
		this.processErrorEmpty = processErrorEmpty;
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	public boolean isLoading() {
		// A task that has been created but not yet started counts as not loading.
		return loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Makes the next load a first load that may fetch more pages, and hides the toast and the
	 * footer.
	 */
	public void resetState() {
		this.noMoreData = false;
		this.firstLoad = true;
		this.resetEmptyToast();
		this.hideLoadingFooter(false);
	}

	// The names the screens call these steps by.

	public void load() {
		loadData();
	}

	public void reload(boolean autoLoadEnabled) {
		reloadData(autoLoadEnabled);
	}

	public void resetPage() {
		resetState();
	}

	public void resetPaging() {
		resetState();
	}

	public void hideEmptyToast() {
		resetEmptyToast();
	}

	/** The empty toast footer (unless there is one) and the loading footer under it, before setAdapter. */
	public void initLoadingFooter() {
		// The empty toast is added before the loading footer, so the loading footer sits below it.
		initEmptyView();
		addLoadingFooter();
	}

	public void initLoadingView() {
		addLoadingFooter();
	}

	/** Adds the empty toast footer unless there is one; like addEmptyToast, before setAdapter. */
	public void initEmptyView() {
		if (emptyToast == null) {
			addEmptyToast();
		}
	}

	public void onHeaderAdded() {
		initEmptyView();
	}

	/** The next load shows no progress in the empty toast, until resumeLoadMore. */
	public void pauseLoadMore() {
		autoLoadEnabled = false;
	}

	public void resumeLoadMore() {
		autoLoadEnabled = true;
	}

	public void markDataLoaded() {
		markNotFirstLoad();
	}

	/** A page has arrived: later loads are next pages, and the loading footer goes. */
	public void finishLoad() {
		markNotFirstLoad();
		hideLoadingFooter(false);
	}

	public void onLoadComplete() {
		finishLoad();
	}

	/**
	 * Dispatches a down/cancel pair to stop any ongoing touch or fling.
	 */
	public void cancelTouch() {
		final MotionEvent downEvent = MotionEvent.obtain(System.currentTimeMillis(),
				System.currentTimeMillis() + 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
		dispatchTouchEvent(downEvent);
		final MotionEvent cancelEvent = MotionEvent.obtain(System.currentTimeMillis(),
				100 + System.currentTimeMillis(), MotionEvent.ACTION_CANCEL,
				0, 0, 0);
		dispatchTouchEvent(cancelEvent);
	}

	public void addSpacerFooter(Context ctx, int height) {
		// Adds a selectable footer spacer of the given height; like every footer, it must be added
		// before the mini player stub.
		View spacer = new View(ctx);
		if (spacer.getLayoutParams() == null
				|| spacer.getLayoutParams().height != height) {
			spacer.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, height));
		}
		this.addFooterView(spacer);
	}
}
