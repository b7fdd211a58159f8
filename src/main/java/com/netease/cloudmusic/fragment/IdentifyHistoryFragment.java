/*
 * Shows the song-recognition history as a single-page song list. The loader reads cached results
 * through IdentifyResultCache, attaches song privileges fetched in one batch from ApiClient, and
 * hands the entries to a MusicRankAdapter. As an IdentifyActivity callback, the fragment receives
 * new results and places them at the top of the loaded list; before the list has loaded, it saves
 * them straight into the cache instead. The adapter's items act as the working copy of the
 * history, and onPause writes them back to the cache, so removals and clears made in the list are
 * stored only through that step.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.IdentifyActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.callback.MusicInfoCallback;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.IdentifyResultCache;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.List;

public class IdentifyHistoryFragment extends BaseSongListFragment implements IdentifyActivity.IdentifyResultCallback{


    private PagerListView<MusicInfo> listView;

    /**
     * The base class asks for the adapter here, and this delegates to getAdapter2, which returns
     * the local adapter typed as MusicRankAdapter.
     */
    @Override
    public MusicListAdapter getAdapter() {
        return getAdapter2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =inflater.inflate(R.layout.layout_pagelistview, container, false);
        listView=(PagerListView<MusicInfo>)rootView.findViewById(R.id.pagerListview);
        listView.setNeedThemeShadow(false);
        listView.addEmptyToast();
        listView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> list) {
                // The whole history arrives in one fetch, so paging stops after the first load; a
                // null or empty list also shows the no-result message.
                if(list==null||list.size()==0){
                    IdentifyHistoryFragment.this.listView.showEmptyResource(R.string.noResult);
                }
                IdentifyHistoryFragment.this.listView.markNoMoreData();
            }

            @Override
            public List<MusicInfo> fetchList() {
                // Runs as the loader's fetch. Privileges are requested once for the whole list and
                // then merged into the entries.
                List<MusicInfo>list=getRecentMusic();
                LongSparseArray<SongPrivilege> privileges=ApiClient.getInstance().getSongPrivileges(list);
                return attachPrivileges(list, privileges);
            }

            @Override
            public void onLoadError(Throwable e) {
                // The failure message appears only when nothing is displayed yet, so a list filled
                // earlier stays visible.
                if(listView.getRealAdapter().isEmpty()){
                    listView.showEmptyResource(R.string.loadFail);
                }
            }
        });
        adapter=new MusicRankAdapter(getActivity(),19,buildPlayExtraInfo());
        adapter.setListIndex(7);
        // When the adapter reports a song to drop, it is removed, and the empty message is shown
        // once the last entry goes.
        adapter.setSourceProvider(new MusicInfoCallback() {
            @Override
            public void onMusicInfoResult(MusicInfo musicInfo) {
                adapter.remove2(musicInfo);
                adapter.notifyDataSetChanged();
                if(adapter.getCount()==0){
                    listView.showEmptyResource(R.string.noResult);
                }
            }
        });
        listView.setAdapter(adapter);
        return rootView;
    }

    public PlayExtraInfo buildPlayExtraInfo() {
        return new PlayExtraInfo(0L,
                NeteaseMusicApplication.getInstance().getResources().getString(R.string.playSourceIdentify),
                7);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a loaded list is written back, since before loading the adapter does not yet hold
        // the cached history.
        if (isLoaded()) {
            IdentifyResultCache.replaceIdentifyResults(adapter.getItems());
        }
    }

    @Override
    public void loadData(Bundle bundle) {
        listView.loadData();
    }

    private List<MusicInfo> getRecentMusic(){
        return IdentifyResultCache.loadIdentifyResults();
    }

    @Override
    public void onMusicInfoReceived(List<MusicInfo> musicInfoList) {
        if(isLoaded()&&adapter!=null){
            // Works on the adapter's own list in place. Removing and then prepending moves a
            // repeated song to the front instead of duplicating it; for example, history [A,B,C]
            // with new results [B,D] becomes [B,D,A,C].
            List<MusicInfo>originList=adapter.getItems();
            originList.removeAll(musicInfoList);

            originList.addAll(0,musicInfoList);
            // keep at most 100 results
            if(originList.size()>100){
                // Clearing the tail sublist trims in place; with 103 entries, indices 100 to 102
                // are dropped.
                originList.subList(100,originList.size()).clear();
            }
            adapter.notifyDataSetChanged();
            if(!adapter.isEmpty()){
                listView.resetEmptyToast();
            }
        }else{
            // Before the list has loaded, new results bypass the adapter and go to the cache,
            // which fetchList reads when it loads.
            IdentifyResultCache.saveIdentifyResults(musicInfoList);
        }
    }

    @Override
    public void onIdentifyFinished() {
        LogWriter.logEvent("c2441");
        if(adapter!=null){
            if(adapter.getItems().size()>0) {
                DialogHelper.showMessageDialog(getActivity(), R.string.clearIdentifyHistory, R.string.delete_music_cache_q_Btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing only empties the adapter's list; the cache changes on the next
                        // onPause.
                        adapter.getItems().clear();
                        listView.showEmptyResource(R.string.noResult);
                        adapter.notifyDataSetChanged();
                    }
                });
            }else{
                PlaybackDialogs.showToastRes(getActivity(),R.string.noIdentifyHistory);
            }
        }
    }

    public MusicRankAdapter getAdapter2() {
        return getLocalAdapter();
    }
}
