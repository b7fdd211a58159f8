/*
 * Shows a user's tracks, either published ones paged from the API or pending drafts from the
 * post-status manager. loadData reads the user id and load type from the bundle and starts the
 * list, and the loader's fetchList chooses the source from loadType. pageValue is shared between
 * fetchList and onDataLoaded and carries both the paging cursor and the has-more flag.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cloudmusic.adapter.TrackAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.module.poststatus.PostStatusManager;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

public class UserTrackFragment extends AbstractTrackListFragment {

    /**
     * Values for the "Load_Type" argument read in loadData.
     */
    public static int TYPE_NORMAL = 1;
    public static int TYPE_DRAFT = 2;
    private long userId;
    private int loadType;

    /**
     * Paging cursor and has-more flag, written during fetches and read in onDataLoaded.
     */
    private PageValue pageValue = new PageValue();
    private int pageSize = 10;

    /**
     * Sets the count and like state on every track with a matching thread id, skips tracks with a
     * null thread id, and refreshes the list even when nothing matched.
     */
    public void updateLikeState(String threadId, int likedCount, boolean doILike) {
        List<UserTrack> list = getTrackList();
        for (UserTrack userTrack : list) {
            if (userTrack.getCommentThreadId() != null && userTrack.getCommentThreadId().equals(threadId)) {
                userTrack.setLikedCount(likedCount);
                userTrack.setDoILiked(doILike);
            }
        }
        refreshTrackList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pagelistview, container, false);
        pagerListView = (PagerListView) view.findViewById(R.id.pagerListview);
        pagerListView.addEmptyToast();
        bindRetryListener(pagerListView.getEmptyToast());
        pagerListView.addLoadingFooter();
        pagerListView.setAdapter(adapter = new TrackAdapter(getActivity()));
        pagerListView.setDataLoader(new PagerListView.DataLoader() {
            @Override
            public void onDataLoaded(PagerListView pagerListView, List data) {
                // The empty message shows only when both the adapter and the new page are empty.
                if (UserTrackFragment.this.pagerListView.getRealAdapter().isEmpty() && data.size() == 0) {
                    UserTrackFragment.this.pagerListView.showEmptyResource(R.string.userTrackEmptyMsg);
                }
                if (!pageValue.isHasMore()) {
                    UserTrackFragment.this.pagerListView.markNoMoreData();
                }
                if (UserTrackFragment.this.pagerListView.isFirstLoad()) {
                    // Adapter mode is 2 for drafts and 3 for normal tracks, and it is set on the
                    // first load only.
                    adapter.setMode(loadType == TYPE_DRAFT ? 2 : 3);
                }
            }

            @Override
            public void onLoadError(Throwable throwable) {
                // The retry message shows only when nothing is on screen yet.
                if (UserTrackFragment.this.pagerListView.getRealAdapter().isEmpty()) {
                    UserTrackFragment.this.pagerListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }

            @Override
            public List fetchList() {
                List list = null;
                if (loadType == TYPE_NORMAL) {
                    // The first page passes -1 as the cursor; later pages pass pageValue's long
                    // value.
                    list = ApiClient.getInstance().getUserTracks(userId, UserTrackFragment.this.pagerListView.getRealAdapter().isEmpty() ? -1 : pageValue.getLongValue(), pageSize, pageValue);
                } else {
                    // Drafts come as one page, so has-more is cleared before they are returned.
                    pageValue.setHasMore(false);
                    list = PostStatusManager.getInstance().getPendingTracks();
                }
                return list;
            }
        });
        // Without arguments nothing loads until reload is called with a bundle.
        if (getArguments() != null) {
            reload(getArguments());
        }

        return view;
    }

    @Override
    public boolean shouldReload(Bundle extras) {
        // Clears the shown list before every reload and always allows the reload.
        pagerListView.clearData();
        return true;
    }

    @Override
    public void loadData(final Bundle bundle) {
        // A missing userId gives -1, and then no load starts.
        userId = bundle.getLong("userId", -1);
        // Defaults to published tracks.
        loadType = bundle.getInt("Load_Type", TYPE_NORMAL);
        getActivity().setTitle(loadType == TYPE_DRAFT ? R.string.headerTitleTrackDraft : R.string.headerTitleTrack);
        if (userId != -1) {
            pagerListView.loadData();
        }
    }

}
