/*
 * Lets the user reorder the main page's recommendation sections by dragging rows of a
 * DragSortListView. onCreate loads the saved order into RcmdItemAdapter and remembers it as a
 * string. Each drop moves an item within the adapter's list, and the footer restores the default
 * order. finishPage, which back also calls, turns the list into a string again; if it differs from
 * the remembered one, it stores it and returns it in the result under NEW_ORDER.
 */
package com.netease.cloudmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;

/**
 * Activity to adjust the show order of {@link MainPagerRcmdFragment.MainRcmdType}
 */
public class OrderMainPagerRcmdItemActivity extends BaseToolbarActivity {

    private DragSortListView<String> listView;
    private RcmdItemAdapter adapter;
    /**
     * Holds the order string captured after loading. It stays empty until then, and an empty value
     * keeps finishPage from saving.
     */
    private String originalOrder = "";

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_mainpager_item_order);
        setTitle(R.string.adjustMainPagerOrderTv);
        listView = (DragSortListView) findView(R.id.dragSortMainPagerOrderList);
        listView.setNeedThemeShadow(false);
        View restoreView = LayoutInflater.from(this).inflate(R.layout.main_pager_order_item_footer, null);
        CustomThemeTextView restoreDefaultView = (CustomThemeTextView) restoreView.findViewById(R.id.restoreDefaultOrder);
        restoreDefaultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("c3912");
                // Replaces the whole list with the default order; it is saved only if finishPage
                // later finds it differs from the starting order.
                adapter.replaceAll(MainPagerRcmdFragment.MainRcmdType.getDefaultOrder());
            }
        });
        restoreDefaultView.setTextColorOriginal(NeteaseMusicUtils.getColorWithAlpha(this,R.color.theme_color_c5_888, 50));
        listView.addFooterView(restoreView);
        listView.setAdapter(adapter = new RcmdItemAdapter(this));
        listView.setDropListener(dropListener);
        listView.setDragScrollProfile(dragScrollProfile);
        listView.loadData();
        adapter.replaceAll(MainPagerRcmdFragment.MainRcmdType.loadOrder());
        // Taken after replaceAll so it reflects exactly what the adapter holds before any drag.
        originalOrder = MainPagerRcmdFragment.MainRcmdType.toOrderString(adapter.getItems());
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            inflateIntoContainer(from, to);
        }
    };

    private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float depth, long l) {
            // Near the list's edge (depth above 0.8), speed becomes count/0.001, so 8 items give
            // 8000; below that it grows linearly, so depth 0.5 gives 5.
            return depth > 0.8f ? (adapter.getCount()) / 0.001f : 10.0f * depth;
        }
    };

    /**
     * Moves one item: with [A,B,C,D], moving from 0 to 2 removes A to give [B,C,D], then inserts
     * it at 2 to give [B,C,A,D]. A drop onto the same position changes nothing but is still
     * logged.
     */
    private void inflateIntoContainer(int from, int to) {
        LogWriter.logEvent("c3911");
        if (from != to) {
            List<MainPagerRcmdFragment.MainRcmdType> bindViews = bindViews();
            if (bindViews == null) {
                return;
            }
            bindViews.add(to, bindViews().remove(from));
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private List<MainPagerRcmdFragment.MainRcmdType> bindViews() {
        List<MainPagerRcmdFragment.MainRcmdType> binderList = null;
        if (adapter != null) {
            binderList = adapter.getItems();
        }
        return binderList;
    }

    @Override
    public void finishPage() {
        String newOrder = MainPagerRcmdFragment.MainRcmdType.toOrderString(adapter.getItems());
        Intent intent = new Intent();
        // The result is RESULT_OK in every case, so callers can tell that the order changed only
        // from the presence of NEW_ORDER.
        if (StringUtils.isNotBlank(originalOrder) && !originalOrder.equals(newOrder)) {
            intent.putExtra("NEW_ORDER", newOrder);
            AppPreferences.setMainPageOrder(newOrder);
        }
        setResult(Activity.RESULT_OK, intent);
        super.finishPage();
    }

    @Override
    public void onBackPressed() {
        finishPage();
    }

    public static void start(Context context) {
        // The context must be an Activity because of the cast; its onActivityResult receives
        // request code 7.
        Intent intent = new Intent(context, OrderMainPagerRcmdItemActivity.class);
        ((Activity)context).startActivityForResult(intent, 7);
    }

    public class RcmdItemAdapter extends BaseListAdapter<MainPagerRcmdFragment.MainRcmdType> {

        public RcmdItemAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RcmdItemAdapter.ViewHolder viewHolder;
            // A fresh row is inflated when there is no view to reuse or the recycled view carries
            // no tag; otherwise the holder stored in the tag is reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.reorder_main_page_item, null);
                viewHolder = new RcmdItemAdapter.ViewHolder(convertView);
                convertView.setTag(new ViewHolder(convertView));
            } else {
                viewHolder = (RcmdItemAdapter.ViewHolder) convertView.getTag();
            }
            viewHolder.bind(getItem(position));
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            ImageView iconView;

            public ViewHolder(View rootView) {
                nameView = (TextView) rootView.findViewById(R.id.itemName);
                iconView = (ImageView) rootView.findViewById(R.id.drag_handle);
            }

            /**
             * Only the title is shown; the drag handle view is looked up but left unchanged.
             */
            public void bind(MainPagerRcmdFragment.MainRcmdType rcmdType) {
                nameView.setText(rcmdType.title);
            }
        }
    }

}
