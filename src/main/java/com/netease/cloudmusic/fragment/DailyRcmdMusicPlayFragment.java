/*
 * Lists the daily recommended songs for multi-select and play, with dragging, deleting and
 * reordering all turned off. initData copies the items into musicList, and the fragment reports
 * the selection count and the check-all state back to the host DailyRcmdMusicActivity.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.activity.DailyRcmdMusicActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;

import java.util.Collection;
import java.util.List;

/**
 * Takes the songs of DailyRcmdMusicFragment's recommend adapter for
 * selecting and playing them.
 */
public class DailyRcmdMusicPlayFragment extends BaseManageMusicFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	private DailyRcmdMusicActivity getHostActivity() {
		return (DailyRcmdMusicActivity)getActivity();
	}

	private DailyRcmdMusicFragment getDailyRcmdFragment() {
		return getHostActivity().getDailyRcmdMusicFragment();
	}

	@Override
	public void onListChanged() {
		if (!isActivityGone()) {
			// An empty or null list shows the empty message, but the selected count is still
			// pushed to the host. A null selectedIds is reported as 0.
			if (musicList == null || musicList.size() == 0) {
				playListView.showEmptyResource(R.string.playListHasNoMusics);
			}
			getHostActivity().updateSelectedCount((selectedIds == null) ? 0 : selectedIds.size());
		}
	}

	@Override
	public void initData() {
		// If the host activity, the recommend fragment or its adapter is missing, initData returns
		// and musicList stays unfilled.
		if (getHostActivity() == null || getDailyRcmdFragment() == null
				|| getDailyRcmdFragment().getRecommendAdapter() == null)
			return;

		List tempList = getDailyRcmdFragment().getRecommendAdapter().getItems();
		if (tempList == null)
			return;
		// The items are appended one by one through a raw List cast, so anything already in
		// musicList is kept.
		for (int i = 0; i < tempList.size(); i++) {
			((List) musicList).add(tempList.get(i));
		}
	}

	@Override
	public boolean isDraggable() {
		return false;
	}

	@Override
	public boolean canDeleteFileAndItem(Collection<Long> ids) {
		return false;
	}

	/**
	 * Left empty, so requested operations have no effect on this list.
	 */
	@Override
	public void executeOperation(List<Long> checkedIds,
			PlayListFragment.OperationType type,
			BaseManageMusicFragment.DeleteCallback deleteCallback) {
	}
	
	@Override
	public void saveOrder(List<Long> ids) {}


	@Override
	public PlayExtraInfo getPlayExtraInfo() {
		// The play source is id 0, labelled with the daily-recommend string.
		return new PlayExtraInfo(0L, getActivity().getString(R.string.playSourceDayMusicRecommend),
				14);
	}

	@Override
	public void onCheckedAllChanged(boolean isCheckedAll) {
		getHostActivity().setCheckedAll(isCheckedAll);
	}
}
