/*
 * Shows one of a user's listening rankings, chosen by the "type" argument, inside
 * ListenMusicRankActivity, which supplies the user id, the nickname state and the play-state UI.
 * When the activity has no nickname, the loader first fetches the profile. It then fetches the
 * ranking from ApiClient, resolves privileges, and gives the songs to a MusicRankAdapter whose
 * play source depends on the ranking type. The fragment loads during view creation only for the
 * type returned by the activity's bindViews, and loadData refreshes the adapter's user id, extra
 * info and list position before each load.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ListenMusicRankActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ServerException;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.Collections;
import java.util.List;

public class RankMusicListFragment extends BaseSongListFragment {


    private int type;
    PagerListView<MusicInfo>rankListView;
    private Profile profile;
    @Override
    protected MusicListAdapter getAdapter() {
        return getListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle=getArguments();
        // Arguments must be present. type picks the ranking and also the play source code: 60 for
        // typeFirst and 61 otherwise.
        type=bundle.getInt("type");
        View rootView=inflater.inflate(R.layout.fragment_pagerlistview_unclickable,null);
        rankListView=(PagerListView<MusicInfo>) rootView.findViewById(R.id.classification_tags_list);
        rankListView.addEmptyToast();
        bindRetryListener(rankListView.getEmptyToast());
        rankListView.initWithFragment(this, new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> list) {
                // A profile exists only when this load fetched one, and its nickname goes to the
                // activity. With no profile and still no nickname, the user was not found, so the
                // activity closes before the list is touched.
                if(profile!=null){
                    ((ListenMusicRankActivity)getActivity()).logMiniBarClick(profile.getNickname());
                }else{
                    if(((ListenMusicRankActivity)getActivity()).isNicknameEmpty()) {
                        PlaybackDialogs.showToastResId(R.string.notFoundProfile);
                        getActivity().finish();
                        return;
                    }
                }
                listView.markNoMoreData();
                // An empty result shows the no-result message and asks the activity to applyTheme
                // unless its empty tip was already shown.
                if(list.size()==0){
                    listView.showEmptyResource(R.string.noResult);
                    if(!((ListenMusicRankActivity)getActivity()).isEmptyTipShown()) {
                        ((ListenMusicRankActivity) getActivity()).applyTheme();
                    }
                }
                ((ListenMusicRankActivity)getActivity()).setPlayingState(true);
                // After the list is set, it scrolls to the target song if one was requested.
                scrollToTargetMusic(listView);
            }

            @Override
            public void onLoadError(Throwable e) {
                ((ListenMusicRankActivity)getActivity()).setPlayingState(true);
                if(e instanceof ServerException){
                    ServerException requestError=(ServerException)e;
                    if(requestError.getErrorCode()==5){
                        ((ListenMusicRankActivity)getActivity()).notifyPagerListViews(true);
                    }
                }
                if(rankListView.getRealAdapter().isEmpty()) {
                    rankListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

            @Override
            public List<MusicInfo> fetchList() {
                List<MusicInfo>list=null;
                // Skips the network when the activity is gone, and the empty list then goes
                // through onDataLoaded.
                if(isActivityGone()){
                    return Collections.emptyList();
                }
                long userId= ((ListenMusicRankActivity)getActivity()).getUserId2();
                // The profile is fetched only when the activity has no nickname. A failed fetch
                // is passed on as a load error; a null profile yields an empty list.
                if(((ListenMusicRankActivity)getActivity()).isNicknameEmpty()){
                    try {
                        profile= ApiClient.getInstance().getProfile(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                    if(profile==null){
                        return Collections.emptyList();
                    }
                }
                list= ApiClient.getInstance().getListenRank(userId, type);
                return resolvePrivileges(list);
            }
        });
        adapter=new MusicRankAdapter(getActivity(),
                18,buildPlayExtraInfo());
        rankListView.setAdapter(adapter);

        // Only the fragment whose type matches the value returned by bindViews loads during view
        // creation.
        if (type == ((ListenMusicRankActivity) getActivity()).bindViews())
            reload((Bundle) null);
        return rootView;
    }

    public PlayExtraInfo buildPlayExtraInfo() {
        // The play source carries the ranked user's id; for example, typeFirst gives code 60 and
        // any other type gives 61.
        return new PlayExtraInfo(((ListenMusicRankActivity)getActivity()).getUserId2(),
                getActivity().getResources().getString(R.string.playSourceRankMusic),
                type==ListenMusicRankActivity.typeFirst?60:61);
    }

    @Override
    public void setLoaded(boolean loaded) {
        // Changing the loaded flag also clears the list's data, so a later loadData starts from
        // empty.
        super.setLoaded(loaded);
        rankListView.clearData();
    }

    @Override
    protected void loadData(Bundle bundle) {
        // The adapter's user id, play info and list position are refreshed from the activity
        // before each load, so songs played from the list carry the current user.
        getListAdapter().setUserId(((ListenMusicRankActivity)getActivity()).getUserId2());
        getListAdapter().setExtraInfo(buildPlayExtraInfo());
        getListAdapter().setListPosition(((ListenMusicRankActivity)getActivity()).getUserId2(),type==ListenMusicRankActivity.typeFirst?60:61);
        rankListView.loadData();
    }

    protected MusicRankAdapter getListAdapter() {
        return getLocalAdapter();
    }

    @Override
    protected boolean shouldReload(Bundle args) {
        // Reopening with a TARGET_MUSIC_ID scrolls to that song in the current list, and returning
        // false means these arguments never trigger a reload.
        long targetMusicId=args.getLong("TARGET_MUSIC_ID", 0L);
        if(targetMusicId!=0L){
            scrollToMusic(targetMusicId,rankListView);
        }
        return false;
    }
}
