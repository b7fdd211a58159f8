/*
 * Lists the radios of one category, whose id comes from the host activity's intent, in one tab of
 * a category screen. Paging runs through the PagerListViewFragment base class. The tab argument
 * chooses the ordering flag sent to the API, and for the hot tab's first page it also fills the
 * adapter's group title positions. loadData checks the category id before resetting and reloading
 * the list.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.RadioCategoryListActivity;
import com.netease.cloudmusic.adapter.RadioCategoryAdapter;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

public class RadioCategoryListFragment extends PagerListViewFragment<Radio> {

	private long categoryId;
	/**
	 * Tab index from the "RADIO_CATE_TAB" argument. 0 is the hot tab, and it is the only one that
	 * loads on creation.
	 */
	private int tabType = 0;
	/**
	 * Copies the profile's alias onto every loaded radio whose DJ has the profile's user id,
	 * skipping null entries. A user id of 0 matches nothing, and the list is redrawn only if
	 * something changed.
	 */
	public void updateDjAlias(Profile profile){
		if(profile != null){
			long uid = profile.getUserId();
			boolean dataChanged = false;
			for(Radio info : listAdapter.getItems()){
				if(info == null || info.getDj() == null ){continue;}
				if(uid != 0 && info.getDj().getUserId() == uid){
					info.getDj().setAlias(profile.getAlias());
					dataChanged = true;
				}
			}
			if(dataChanged){
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabType = getArguments() != null ? getArguments().getInt("RADIO_CATE_TAB", 0) : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (tabType == 0) {
			loadMoreIfNeeded();
		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initHeader(LayoutInflater inflater) {
		// Starts a refresh while the header is set up and hides the empty toast during it.
		onRefreshRequested(true);
		listView.getEmptyToast().hide();
	}

	@Override
	public int getListType() {
		return 20;
	}

	@Override
	public void initData() {
		listView.setAdapter(listAdapter = new RadioCategoryAdapter(getActivity()));
		loadListener = new PagerListView.DataLoader<Radio>() {
			@Override
			public void onDataLoaded(PagerListView<Radio> pagerListView, List<Radio> data) {
				// Passes the hasMore flag, which the fetch call updated through listStatus, and
				// whether this was the first load to the base class handler.
				RadioCategoryListFragment.this.onDataLoaded(listStatus.hasMore.isHasMore(), pagerListView.isFirstLoad());
			}

			@Override
			public List<Radio> fetchList() {
				// 热门分页首次加载时一并获取分组标题位置
				return tabType == 0 ?
					(listView.isFirstLoad() ? ApiClient.getInstance().getCategoryRadiosWithTitles(((RadioCategoryAdapter)listAdapter)
							.getTitlePositions(), categoryId, listStatus.limit, listStatus.offset, 1, listStatus.hasMore)
					: ApiClient.getInstance().getCategoryRadios(categoryId, listStatus.limit, listStatus.offset, 1, listStatus.hasMore))
					: ApiClient.getInstance().getCategoryRadios(categoryId, listStatus.limit, listStatus.offset, 0, listStatus.hasMore)
					;
			}

			@Override
			public void onLoadError(Throwable e) {
				RadioCategoryListFragment.this.onLoadError(e);
			}
		};
		listView.setDataLoader(loadListener);
		// Matches onCreateView: only the hot tab, when it is the activity's current tab, reloads
		// immediately.
		if (getActivity() != null && getActivity() instanceof RadioCategoryListActivity && tabType == 0
				&& ((RadioCategoryListActivity)getActivity()).getCurrentTabIndex() == 0) {
			reload(null);
		}
	}

	@Override
	public void loadData(Bundle savedInstanceState) {
		// The id comes from the activity intent, not from the fragment arguments, and defaults to
		// -1.
		categoryId = getActivity().getIntent().getLongExtra("RADIO_CATE_ID", -1L);
		// A missing or non-positive id shows a toast and closes the activity instead of loading.
		if (categoryId <= 0) {
			PlaybackDialogs.showToastMessage("没有找到该分类下的电台");
			getActivity().finish();
		} else {
			// resetList runs before reloadData so the list starts over for this category.
			resetList();
			listView.reloadData(true);
		}
	}
}
