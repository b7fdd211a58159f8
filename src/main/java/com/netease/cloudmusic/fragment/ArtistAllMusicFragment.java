/*
 * Shows an artist's songs one page at a time in a PagerListView, with a header row that plays all
 * songs and a manage icon. Each page request asks ApiClient for pageSize songs starting at offset,
 * writes paging state into pageValue, and offset grows by pageSize once the page is loaded.
 * Tapping the manage icon while pages remain runs LoadAllMusicTask. That task fetches every
 * remaining song from the current offset in one request, appends them, and switches the activity
 * to its info fragment. When nothing remains, the icon switches straight away, and a loading
 * dialog tracks the task so that cancelling the dialog cancels the task.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.adapter.AlbumMusicAdapter;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class ArtistAllMusicFragment extends BaseSongListFragment {

    /**
     * Songs per page request, and also the step added to offset after each loaded page.
     */
    private int pageSize = 50;
    /**
     * Start position of the next request, shared by the pager loader and the load-all task so that
     * the task resumes after the last loaded page. After two pages it is 100, so load-all asks
     * from 100.
     */
    private int offset = 0;
    /**
     * Filled by every artist-song request; its isHasMore flag decides when the pager stops asking
     * for pages.
     */
    private PageValue pageValue = new PageValue();

    private PagerListView<MusicInfo> musicList;
    private View playAllArea;
    private ImageView managePlayImage;
    /**
     * Most recent loading dialog, which is kept while it is still showing and replaced otherwise.
     */
    private MaterialDialog loadingDialog = null;
    /**
     * Latest load-all task; an earlier one is cancelled before a new one starts.
     */
    private LoadAllMusicTask loadTask;
    /**
     * Activity title captured when an artist is present, and put back in onDetach.
     */
    private String originalTitle;
    private Toolbar toolbar;

    @Override
    public MusicListAdapter getAdapter() {
        return getMusicListAdapter();
    }

    /**
     * Narrows the adapter to AlbumMusicAdapter; the instance itself comes from getSearchAdapter.
     */
    public AlbumMusicAdapter getMusicListAdapter() {
        return getSearchAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pagerlistview, null);
        applyBackground(view);

        // Inserts the optional status bar holder and the toolbar at the top of listContainer, then
        // stacks them with RelativeLayout rules.
        ToolbarFragment.setupToolbar((BaseActivity) getActivity(), view, true, new ToolbarFragment.ToolbarReadyCallback() {
            @Override
            public void onToolbarReady(StatusBarHolderView statusBarHolderView, Toolbar toolbar) {
                ArtistAllMusicFragment.this.toolbar = toolbar;
                ViewGroup content = (ViewGroup) view.findViewById(R.id.listContainer);
                // Taken before any insertion, because each addView at index 0 shifts the divider
                // to a later position.
                View dividerLine = content.getChildAt(0);
                if (statusBarHolderView != null) {
                    // Both views go in at index 0, so the toolbar ends up first in child order;
                    // its top margin of one status bar height places it under the holder.
                    content.addView(statusBarHolderView, 0, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.getStatusBarHeight(getActivity())));
                    content.addView(toolbar, 0, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.getActionBarHeight(getActivity())));
                    RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                    toolbarLayoutParams.topMargin = NeteaseMusicUtils.getStatusBarHeight(getActivity());
                    toolbar.setLayoutParams(toolbarLayoutParams);
                } else {
                    content.addView(toolbar, 0, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.getActionBarHeight(getActivity())));
                }
                ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.statusBarView);
                ((RelativeLayout.LayoutParams) dividerLine.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
            }
        });

        // Stays 0 when the activity has no artist, so the header then shows a count of zero.
        int totalCount = 0;
        Artist artist = ((ArtistActivity) getActivity()).getArtist();
        if (artist != null) {
            originalTitle = getActivity().getTitle() != null ? getActivity().getTitle().toString() : "";
            toolbar.setTitle(getString(R.string.headerTitleArtistAllMusic, artist.getName()));
            totalCount = artist.getMusicSize();
        }

        musicList = (PagerListView<MusicInfo>) view.findViewById(R.id.pagerListview);
        playAllArea = inflater.inflate(R.layout.new_playall_area, null);
        ((TextView) playAllArea.findViewById(R.id.musicsCount)).setText(getString(R.string.playListInfoPlayNum, totalCount));
        // Hidden until a page comes back with songs.
        playAllArea.setVisibility(View.GONE);
        managePlayImage = (ImageView) playAllArea.findViewById(R.id.managePlayListImg);
        managePlayImage.setImageDrawable(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.list_icn_mng, -1, -1, R.drawable.list_icn_mng_dis));
        managePlayImage.setVisibility(View.VISIBLE);
        managePlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads any remaining pages before the activity switches to its info fragment.
                startLoadAllTask();
            }
        });
        playAllArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the whole list with no extra play info.
                ArtistAllMusicFragment.this.playAll((PlayExtraInfo) null);
            }
        });
        playAllArea.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.randomPlayHeight)));
        musicList.addHeaderView(playAllArea);

        musicList.addEmptyToast();
        bindEmptyToast(musicList.getEmptyToast());
        musicList.addLoadingFooter();

        adapter = new AlbumMusicAdapter(getActivity(), 3);

        musicList.setAdapter(adapter);
        musicList.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public List<MusicInfo> fetchList() {
                // Runs for each page; the artist fragment's loaded-song count is reported before
                // the request, with the same 10 that loadData gives setListPosition.
                updateMusicState(((ArtistActivity) getActivity()).getArtistId(), 10, ((ArtistActivity) getActivity()).getArtistFragment().getLoadedSongCount());
                // Uses the current offset; because offset only advances in onDataLoaded, a failed
                // page is asked for again at the same position.
                return resolvePrivileges(ApiClient.getInstance().getArtistMusics(((ArtistActivity) getActivity()).getArtistId(), pageSize, offset, pageValue));
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> pagerListView, List<MusicInfo> data) {
                if (!pageValue.isHasMore()) pagerListView.markNoMoreData();
                // Checks the whole adapter, so the empty message appears only when no page has
                // produced any rows.
                if (pagerListView.getRealAdapter().isEmpty()) {
                    musicList.showEmptyResource(R.string.noResult);
                } else {
                    playAllArea.setVisibility(View.VISIBLE);
                }
                // Advances by pageSize however many songs arrived, for example from 50 to 100
                // after the second page.
                offset += pageSize;
            }

            @Override
            public void onLoadError(Throwable throwable) {
                // A retry prompt replaces the list only when nothing is loaded yet; rows that are
                // already shown stay.
                if (musicList.getRealAdapter().isEmpty()) {
                    musicList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        reload(getArguments());
        return view;
    }

    public PlayExtraInfo createPlayExtraInfo() {
        return new PlayExtraInfo(((ArtistActivity) getActivity()).getArtistId(), NeteaseMusicApplication.getInstance().getString(R.string.playSourceArtist), 100);
    }

    @Override
    public void loadData(Bundle args) {
        // Row position and play info are set on the adapter before the first fetch, so every row
        // carries them.
        adapter.setListPosition(((ArtistActivity) getActivity()).getArtistId(), 10);
        adapter.setExtraInfo(createPlayExtraInfo());
        musicList.loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setTitle(originalTitle);
    }

    private void startLoadAllTask() {
        // Without more data every song is already listed, so the activity switches at once.
        if(musicList.hasMoreData()){
            // Cancels the earlier task and closes its dialog so that only one bulk load runs.
            if(loadTask != null){
                loadTask.cancel(true);
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
            }

            loadTask = new LoadAllMusicTask(getActivity());
            loadTask.doExecute(new Void[0]);
        } else {
            ((ArtistActivity) getActivity()).showInfoFragment();
        }
    }

    private void dismissLoadingDialog(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    private void showLoadingDialog(int msgId){
        // Builds a dialog only when none is showing, so repeated calls do not stack dialogs.
        if(loadingDialog == null || !loadingDialog.isShowing()){
            loadingDialog = DialogHelper.showInputDialog(getActivity(), null, msgId, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog also cancels a task that has not finished.
                    if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
                        loadTask.cancel(true);
                    }
                }
            }, null);
        }
    }

    /**
     * Background load of every remaining song, bound to this fragment through setFragment.
     */
    public class LoadAllMusicTask extends NeteaseAsyncTask<Void, Void, List<MusicInfo>>{
        public LoadAllMusicTask(Context context) {
            super(context);
            setFragment(ArtistAllMusicFragment.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(musicList.hasMoreData()){
                showLoadingDialog(R.string.plLoadDataManage);
            }
        }

        @Override
        protected List<MusicInfo> realDoInBackground(Void... params) {
            return loadAllMusic(params);
        }

        @Override
        protected void realOnPostExecute(List<MusicInfo> musicInfos) {
            showResult(musicInfos);
        }

        protected List<MusicInfo> loadAllMusic(Void... params) {
            // Asks for up to 10000 songs from the current offset in one call; offset is not
            // advanced here.
            return resolvePrivileges(ApiClient.getInstance().getArtistMusics(((ArtistActivity) getActivity()).getArtistId(), 10000, offset, pageValue));
        }

        protected void showResult(List<MusicInfo> result) {
            dismissLoadingDialog();
            // A null result leaves the list untouched and shows a failure toast.
            if (result == null) {
                PlaybackDialogs.showToastMessage(getString(R.string.operatFail));
            } else {
                // Stops paging and hides the footer before appending, so the pager does not
                // request the same songs again.
                musicList.markNoMoreData();
                musicList.hideLoadingFooter(true);
                musicList.getRealAdapter().addAll2(result);
                ((ArtistActivity)getActivity()).showInfoFragment();
            }
        }

        @Override
        protected void onError2(Throwable e) {
            super.onError2(e);
            // The dialog is closed on error as well as on success, so it never outlives the task.
            dismissLoadingDialog();
            PlaybackDialogs.showToastMessage(getString(R.string.operatFail));
        }
    }
}
