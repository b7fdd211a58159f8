/*
 * Shows recommended MVs grouped by area in a single-page list. The loader fetches MVs per area and
 * flattens them into one list: an MV built from each area name serves as a header, followed by
 * that area's MVs, padded with null to an even count. The header rows go to the adapter on the UI
 * thread. Loading starts through reload(null) from BaseFragment, and empty or error states show in
 * the list's empty toast.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.MvRecommendAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectedMvFragment2 extends BaseFragment{
	private PagerListView<MV> mvList;
	private MvRecommendAdapter mvAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_selected_mv, container, false);
		applyBackground(rootView);
		mvList = (PagerListView<MV>)rootView.findViewById(R.id.selectedMvList);
		mvList.setDivider(null);
		mvList.setOnItemClickListener(null);
		mvList.addEmptyToast();
		mvAdapter = new MvRecommendAdapter(getActivity());
		mvList.setAdapter(mvAdapter);
        mvList.setDataLoader(new PagerListView.DataLoader<MV>() {

			@Override
			public List<MV> fetchList() {
				final Map<String, List<MV>> mvMap = ApiClient.getInstance().getAreaMvs(4);
				final List<Integer> headers = new ArrayList<Integer>();
				int realHeaderPosition = 0;
				int realContentPosition = 0;
				final List<MV> mvs = new ArrayList<MV>();
				String[] mvAreas = NeteaseMusicApplication.getInstance().getResources().getStringArray(R.array.mvArea);
				for(String area : mvAreas) {
					MV areaMv = new MV(area);
					mvs.add(areaMv);
					// Row index of this header when content is counted two per row: ceil(items/2)
					// plus one row per earlier header. Example: a first area with 3 MVs padded to
					// 4 puts the next header at 4/2 + 0 + 1 = 3.
					headers.add(realContentPosition / 2 + realContentPosition % 2 + realHeaderPosition);
					realHeaderPosition++;
					
					List<MV> subMvs = mvMap.get(area);
					if (subMvs != null && subMvs.size() > 0) {
						for(MV mv : subMvs) {
							if (mv != null) {
								mvs.add(mv);
								realContentPosition++;
							}
						}
						// Keeps the item count even, as the header formula above expects.
						if (subMvs.size() % 2 != 0)	{
							mvs.add(null);
							realContentPosition++;
						}
					}
				}
        		// Header positions reach the adapter through the UI thread.
        		getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mvAdapter.setHeaderPositions(headers);
					}
				});
				return mvs;
			}

			@Override
			public void onDataLoaded(PagerListView<MV> listView,
					List<MV> newDatas) {
                if (listView.getRealAdapter().isEmpty() &&
                		(newDatas == null || newDatas.size() == 0)) {
                    mvList.showEmptyResource(R.string.noResult);
                }
                // Everything arrives in one fetch, so paging stops after the first load.
                mvList.markNoMoreData();
			}

			@Override
			public void onLoadError(Throwable error) {
                // With nothing shown yet, the error fills the list as a retry state; otherwise
                // existing items stay and a toast reports it.
                if (ApiException.isNetworkError(error)) {
                    if (mvList.getRealAdapter().isEmpty()) {
                        mvList.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
                    } else {
                        mvList.resetEmptyToast();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.noNetwork);
                    }
                } else {
                    if (mvList.getRealAdapter().isEmpty()) {
                        mvList.showEmptyResourceWithState(R.string.loadFailClick, true);
                    } else {
                        mvList.resetEmptyToast();
                        PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
                    }
                }
			}
        });
		// Runs while getView() is still null, so reload() only marks the load pending;
		// onActivityCreated() replays it and loadData() then calls reloadData(true).
		reload(null);
		return rootView;
	}
	
    @Override
    public boolean shouldReload(Bundle args) {
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.netease.cloudmusic.fragment.BaseFragment#loadData(android.os.Bundle)
     */
    @Override
    public void loadData(Bundle args) {
    	mvList.reloadData(true);
    }

}
