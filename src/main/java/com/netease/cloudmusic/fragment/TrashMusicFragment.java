/*
 * Shows the user's trash music list in a paged list and lets each entry be deleted from the trash.
 * Pages come from ApiClient through the list view's DataLoader, and a shared PageValue carries the
 * server's paging state between requests. A delete request from the adapter runs
 * DeleteTrashMusicTask in the background and, on success, drops the entry from the loaded items.
 * The activity title is saved once the activity is created and restored on detach, while the
 * toolbar shows the trash title.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.Iterator;
import java.util.List;

public class TrashMusicFragment extends ToolbarFragment{

    private PagerListView<MusicInfo> trackList;
    private MusicRankAdapter musicAdapter;
    private int pageSize = 10;
    private PageValue pageValue = new PageValue(); // used to store server side pagevalue parameter
    private String savedTitle;
    private OnDeleteListener deleteListener;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears every menu item, so nothing from the host menu shows on this screen.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View mainView = inflater.inflate(R.layout.fragment_trashmusic, null);

        mainView.findViewById(R.id.trashMusicToast).setBackgroundColor(getThemeManager().getColorByResId(R.color.normalCa));
        applyBackground(mainView);
        trackList = (PagerListView<MusicInfo>)mainView.findViewById(android.R.id.list);

        trackList.addEmptyToast();
        setupEmptyToast(trackList.getEmptyToast());
        trackList.addLoadingFooter();
        trackList.setAdapter(musicAdapter = new MusicRankAdapter(getActivity(), 16));
        musicAdapter.setFeedbackListener(deleteListener = new OnDeleteListener() {
            @Override
            public void onDeleteRequested(MusicInfo musicInfo) {
                // The task carries the song itself; the empty Long array is only what doExecute is
                // given.
                new DeleteTrashMusicTask(getActivity(), musicInfo).doExecute(new Long[0]);
            }
        });

        trackList.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public List<MusicInfo> fetchList() {
                // Passes the PageValue's current long value together with the object itself for
                // the call to update; onDataLoaded then reads hasMore from the same object.
                return ApiClient.getInstance().getTrashMusicList(pageSize, pageValue.getLongValue(), pageValue);
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listview, List<MusicInfo> list) {
                // Further page loads stop once the server reports no more data, and an empty list
                // after loading shows the no-result message.
                if (!pageValue.isHasMore()) {
                    trackList.markNoMoreData();
                }
                if (trackList.getRealAdapter().isEmpty()) {
                    trackList.showEmptyResource(R.string.noResult);
                }
            }

            @Override
            public void onLoadError(Throwable t) {
                // The tap-to-retry state shows only when nothing has loaded yet, so pages already
                // loaded stay visible after a later page fails.
                if (trackList.getRealAdapter().isEmpty()) {
                    trackList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        reload(null);
        return mainView;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        trackList.loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved before the toolbar title is replaced, so onDetach can put it back.
        savedTitle = getActivity().getTitle().toString();
        setToolbarTitle(R.string.headerRadioTrash);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setTitle(savedTitle);
    }

    public interface OnDeleteListener{
        void onDeleteRequested(MusicInfo musicInfo);
    }

    public class DeleteTrashMusicTask extends NeteaseAsyncTask {
        private MusicInfo musicInfo;

        public DeleteTrashMusicTask(Context context, MusicInfo musicInfo) {
            super(context, R.string.loading);
            this.musicInfo = musicInfo;
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            // The id to delete comes from the stored musicInfo; the params are not read.
            return deleteFromTrash((Long[]) params);
        }

        protected Boolean deleteFromTrash(Long... params) {
            return ApiClient.getInstance().removeTrashMusic(musicInfo.getId());
        }

        @Override
        protected void realOnPostExecute(Object isDelete) {
            onDeleteFinished((Boolean) isDelete);
        }

        protected void onDeleteFinished(Boolean deleteResult) {
            // Returns early when the activity is gone or the list view was never built.
            if (isActivityGone() || trackList == null) {
                return;
            }

            if (deleteResult) {
                // Removes only the first loaded item with the same id. It then shows the no-result
                // message if that emptied the list, and redraws.
                Iterator<MusicInfo> musicInfoIterator = trackList.getRealAdapter().getItems().iterator();
                while (musicInfoIterator.hasNext()) {
                    if (musicInfoIterator.next().getId() == musicInfo.getId()) {
                        musicInfoIterator.remove();
                        break;
                    }
                }
                if (trackList.getRealAdapter().isEmpty()) {
                    trackList.showEmptyResource(R.string.noResult);
                }
                trackList.getRealAdapter().notifyDataSetChanged();
            } else {
                // A false result leaves the list as it was and only shows a failure toast.
                PlaybackDialogs.showToastResId(R.string.operatFail);
            }
        }
    }
}
