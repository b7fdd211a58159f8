package org.xjy.android.nova.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xjy.android.nova.loader.NovaLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the list view of the app maker's UI library: a RecyclerView that loads its items through a
 * NovaLoader on a worker thread, shows a loading row, an empty or error message row (clickable, for a retry), loads
 * more when scrolled to the end while that is on, and can end with a blank row of a given height.
 */
public class NovaRecyclerView extends RecyclerView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NovaLoader loader;
    private boolean loading;
    private boolean loadMoreEnabled;

    public NovaRecyclerView(Context context) {
        super(context);
        init();
    }

    public NovaRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NovaRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (loadMoreEnabled && !loading && dy > 0 && !recyclerView.canScrollVertically(1)) {
                    load();
                }
            }
        });
    }

    public void setLoader(NovaLoader loader) {
        this.loader = loader;
    }

    private NovaAdapter novaAdapter() {
        Adapter adapter = getAdapter();
        return adapter instanceof NovaAdapter ? (NovaAdapter) adapter : null;
    }

    /** Runs the loader: its items go to the adapter, then to the loader's onItemsLoaded; a failure to onLoadFailed. */
    @SuppressWarnings("unchecked")
    public void load() {
        if (loader == null || loading) {
            return;
        }
        loading = true;
        final NovaLoader current = loader;
        final NovaAdapter adapter = novaAdapter();
        if (adapter != null) {
            adapter.setState(NovaAdapter.STATE_LOADING, null, null);
        }
        new Thread("nova-loader") {
            @Override
            public void run() {
                Object result = null;
                Throwable failure = null;
                try {
                    result = current.loadInBackground();
                } catch (Throwable t) {
                    failure = t;
                }
                final Object items = result;
                final Throwable error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        if (adapter != null && adapter.state == NovaAdapter.STATE_LOADING) {
                            adapter.setState(NovaAdapter.STATE_NONE, null, null);
                        }
                        if (error != null) {
                            current.onLoadFailed(error);
                            return;
                        }
                        if (adapter != null && items instanceof List) {
                            adapter.setItems((List) items);
                        }
                        current.onItemsLoaded(items);
                    }
                });
            }
        }.start();
    }

    public boolean isLoading() {
        return loading;
    }

    /** A message row after the items, e.g. "nothing here" or "failed, tap to retry"; the listener handles a tap. */
    public void showEmptyView(CharSequence message, View.OnClickListener listener) {
        NovaAdapter adapter = novaAdapter();
        if (adapter != null) {
            adapter.setState(NovaAdapter.STATE_MESSAGE, message, listener);
        }
    }

    public void hideEmptyView() {
        NovaAdapter adapter = novaAdapter();
        if (adapter != null && adapter.state == NovaAdapter.STATE_MESSAGE) {
            adapter.setState(NovaAdapter.STATE_NONE, null, null);
        }
    }

    public void hideLoadingView() {
        NovaAdapter adapter = novaAdapter();
        if (adapter != null && adapter.state == NovaAdapter.STATE_LOADING) {
            adapter.setState(NovaAdapter.STATE_NONE, null, null);
        }
    }

    public void enableLoadMore() {
        loadMoreEnabled = true;
    }

    public void disableLoadMore() {
        loadMoreEnabled = false;
    }

    /** A blank row of this height ends the list, e.g. to keep the last item clear of a bar over the list. */
    public void setPlaceholderHeight(int height) {
        NovaAdapter adapter = novaAdapter();
        if (adapter != null) {
            adapter.setPlaceholderHeight(height);
        } else {
            pendingPlaceholderHeight = height;
        }
    }

    private int pendingPlaceholderHeight;

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof NovaAdapter && pendingPlaceholderHeight > 0) {
            ((NovaAdapter) adapter).setPlaceholderHeight(pendingPlaceholderHeight);
        }
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    public static class NovaViewHolder extends ViewHolder {
        public NovaViewHolder(View itemView) {
            super(itemView);
        }

        /** A line of the given height and colour along the row's bottom (its top if top), inset from left and right. */
        public void setDivider(final int height, int color, final int marginLeft, final int marginRight, final boolean top) {
            final ColorDrawable line = new ColorDrawable(color);
            itemView.getOverlay().add(line);
            itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    line.setBounds(marginLeft, top ? 0 : b - t - height, r - l - marginRight, top ? height : b - t);
                }
            });
        }
    }

    /** A thin divider line under each row but the last. */
    public static class NovaItemDecoration extends ItemDecoration {
        private final Paint paint = new Paint();

        public NovaItemDecoration() {
            paint.setColor(0x19000000);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 1);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
            for (int i = 0; i < parent.getChildCount() - 1; i++) {
                View child = parent.getChildAt(i);
                canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                        child.getBottom() + 1, paint);
            }
        }
    }

    /**
     * An adapter of items of type T, shown by VH holders, with the list's extra rows (loading, message, blank
     * placeholder) after the items. Subclasses make and bind the holders of the items.
     */
    public abstract static class NovaAdapter<T, VH extends NovaViewHolder> extends Adapter<NovaViewHolder> {
        static final int STATE_NONE = 0;
        static final int STATE_LOADING = 1;
        static final int STATE_MESSAGE = 2;
        private static final int TYPE_STATE = Integer.MIN_VALUE;
        private static final int TYPE_PLACEHOLDER = Integer.MIN_VALUE + 1;

        protected List<T> items = new ArrayList<>();
        int state = STATE_NONE;
        private CharSequence message;
        private View.OnClickListener messageListener;
        private int placeholderHeight;

        public void setItems(List<T> items) {
            this.items = items == null ? new ArrayList<T>() : items;
            notifyDataSetChanged();
        }

        public List<T> getItems() {
            return items;
        }

        public T getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        public int getNormalItemCount() {
            return items.size();
        }

        protected int getNormalItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateNormalViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindNormalViewHolder(VH holder, int position);

        void setState(int state, CharSequence message, View.OnClickListener listener) {
            this.state = state;
            this.message = message;
            this.messageListener = listener;
            notifyDataSetChanged();
        }

        void setPlaceholderHeight(int height) {
            placeholderHeight = height;
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            return getNormalItemCount() + (state != STATE_NONE ? 1 : 0) + (placeholderHeight > 0 ? 1 : 0);
        }

        @Override
        public final int getItemViewType(int position) {
            int normal = getNormalItemCount();
            if (position < normal) {
                return getNormalItemViewType(position);
            }
            return position == normal && state != STATE_NONE ? TYPE_STATE : TYPE_PLACEHOLDER;
        }

        @Override
        public final NovaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_STATE) {
                TextView text = new TextView(parent.getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                text.setPadding(padding, padding, padding, padding);
                text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new NovaViewHolder(text);
            }
            if (viewType == TYPE_PLACEHOLDER) {
                View space = new View(parent.getContext());
                space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeholderHeight));
                return new NovaViewHolder(space);
            }
            return onCreateNormalViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void onBindViewHolder(NovaViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_STATE) {
                TextView text = (TextView) holder.itemView;
                text.setText(state == STATE_LOADING ? "…" : message);
                text.setOnClickListener(state == STATE_MESSAGE ? messageListener : null);
                text.setClickable(state == STATE_MESSAGE && messageListener != null);
            } else if (type == TYPE_PLACEHOLDER) {
                holder.itemView.getLayoutParams().height = placeholderHeight;
            } else {
                onBindNormalViewHolder((VH) holder, position);
            }
        }
    }
}
