/*
 * Lists MVs similar to one MV, fetched in a single request with no paging. loadData stores the MV
 * id from the bundle and starts the list's loader, whose fetchList requests similar MVs for that
 * id. After a load, the list is marked as having no more data and shows a no-similar message if
 * empty. A failed load with nothing shown gets a tap-to-retry message, and setLoaded(false) clears
 * the list for a fresh load.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.adapter.MvRelatedAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class SimilarMvFragment extends BaseFragment {

    public static class Args {
        /**
         * Bundle key under which loadData reads the MV id.
         */
        public static String mvIdKey = "mvId";
    }

    /**
     * Set by loadData and read by fetchList, so it must be stored before the list loads.
     */
    private long mvId;
    private PagerListView<MV> mvListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
        mvListView = (PagerListView<MV>) view.findViewById(R.id.classification_tags_list);
        mvListView.addEmptyToast();
        bindRetryListener(mvListView.getEmptyToast());
        mvListView.setAdapter(new MvRelatedAdapter(getActivity(), MvRelatedAdapter.MvRelatedModes.RELATED));
        mvListView.setDataLoader(new PagerListView.DataLoader<MV>() {
            @Override
            public List<MV> fetchList() {
                return ApiClient.getInstance().getSimilarMvs(mvId);
            }

            @Override
            public void onDataLoaded(PagerListView<MV> listView, List<MV> dataList) {
                // The single request returns the whole result, so paging stops after the first
                // load.
                mvListView.markNoMoreData();
                if (mvListView.getRealAdapter().isEmpty()) {
                    mvListView.showEmptyResource(R.string.hasNoSimilarMv);
                }
            }

            @Override
            public void onLoadError(Throwable ex) {
                // The retry message appears only when nothing is on screen; earlier results stay
                // visible on error.
                if(mvListView.getRealAdapter().isEmpty()) {
                    mvListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        // The initial load runs only with arguments present and when
        // NeteaseMusicUtils.canLoadData() allows it.
        if (getArguments() != null && NeteaseMusicUtils.canLoadData()) {
            reload(getArguments());
        }
        return view;
    }

    @Override
    public void setLoaded(boolean loaded) {
        super.setLoaded(loaded);
        // Clearing the rows on unload lets the next load start from an empty list rather than
        // mixing results for two MVs.
        if (!loaded) {
            mvListView.clearData();
        }
    }

    @Override
    protected void loadData(Bundle bundle) {
        // The id is stored before loadData is called on the list, so fetchList requests the right
        // MV.
        mvId = bundle.getLong(Args.mvIdKey);
        mvListView.loadData();
    }

    /**
     * Returns the adapter's current items, whatever the last load produced.
     */
    public List<MV> getMvList() {
        return mvListView.getRealAdapter().getItems();
    }


}
