/*
 * Shows the songs of one program and offers a play-all header. The source type is read from the
 * activity intent, and only type 9 can be fetched; any other type makes fetchList throw. For type
 * 9 a single request returns every song, so the list is marked as having no more pages after it
 * loads. loadData reads the program id from the intent and stops the activity when that id is not
 * positive. shouldReload always clears the list first, so each reload starts empty.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ProgramMusicActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.ui.PagerListView;

import java.util.List;

public class ProgramMusicFragment extends BaseSongListFragment {
    private View playAllView;
    private PagerListView<MusicInfo> pagerListView;
    private long playlistId;
    private int pageSize = 50;
    private int offset = 0;
    private int sourceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing extra gives 0, which is not type 9, so the fetch would throw.
        sourceType = getActivity().getIntent().getIntExtra(ProgramMusicActivity.ProgramMusicExtras.extraType, 0);
        View root = inflater.inflate(R.layout.layout_pagelistview, container, false);

        pagerListView = (PagerListView<MusicInfo>) root.findViewById(R.id.pagerListview);
        playAllView = inflater.inflate(R.layout.new_playall_area, null);
        playAllView.setVisibility(View.GONE);
        playAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAll((PlayExtraInfo) null);
            }
        });
        // A fixed-height header, hidden until a load returns at least one song.
        playAllView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.randomPlayHeight)));
        pagerListView.addHeaderView(playAllView);

        pagerListView.addEmptyToast();
        bindEmptyToast(pagerListView.getEmptyToast());
        pagerListView.addLoadingFooter();
        pagerListView.setAdapter(adapter = new MusicRankAdapter(getActivity(), sourceType));

        pagerListView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {
            @Override
            public List<MusicInfo> fetchList() {
                List<MusicInfo> result = null;
                if (sourceType == 9) {
                    result = ApiClient.getInstance().getProgramMusics(playlistId);
                } else {
                    throw new RuntimeException("type not support");
                }
                return resolvePrivileges(result);
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> data) {
                // For type 9 the count comes from the size of this batch. Paging stops because the
                // batch already holds every song.
                if (sourceType == 9) {
                    TextView musicTextView = (TextView) playAllView.findViewById(R.id.musicsCount);
                    musicTextView.setText(getString(R.string.playListInfoPlayNum, data.size()));
                    listView.markNoMoreData();
                }
                // The empty check uses the real adapter, so the header does not count as a row.
                if (listView.getRealAdapter().isEmpty()) {
                    pagerListView.showEmptyResource(R.string.noResult);
                } else {
                    playAllView.setVisibility(View.VISIBLE);
                }
                offset += pageSize;
            }

            @Override
            public void onLoadError(Throwable error) {
                // A failed load shows a clickable failure message only when nothing is listed, so
                // songs already loaded stay visible.
                if (pagerListView.getRealAdapter().isEmpty()) {
                    pagerListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        // Reload gets the fragment arguments. shouldReload always returns true, so the list is
        // cleared before loading.
        reload(getArguments());
        return root;
    }

    @Override
    protected MusicListAdapter getAdapter() {
        return getMusicAdapter();
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
        // The id comes from the intent, not from the Bundle. A missing or non-positive id shows a
        // toast and closes the activity without loading.
        playlistId = getActivity().getIntent().getLongExtra(ProgramMusicActivity.ProgramMusicExtras.extraSourceId, 0);
        if(playlistId <= 0){
            PlaybackDialogs.showToastResId(R.string.resourceNotFound);
            getActivity().finish();
        } else {
            // The extra info is set on the adapter before loading, so every row gets this program
            // id and type 108.
            getMusicAdapter().setExtraInfo(new PlayExtraInfo(playlistId, null, 108));
            pagerListView.loadData();
        }
    }

    @Override
    protected boolean shouldReload(Bundle savedInstanceState) {
        // Hides play-all and resets the offset along with the data, so a reload never shows stale
        // counts.
        pagerListView.clearData();
        playAllView.setVisibility(View.GONE);
        offset = 0;
        return true;
    }

    protected MusicRankAdapter getMusicAdapter() {
        return getLocalAdapter();
    }
}
