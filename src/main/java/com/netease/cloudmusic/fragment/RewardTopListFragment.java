/*
 * Shows a reward top list of songs or programs, in either its total or weekly form. listType comes
 * from the host activity's intent and picks songs (1) or programs (any other value). isTotalTop
 * picks total or weekly and is refreshed from the activity's current tab on every load. Only one
 * request is made, with offset 0 and pageSize 100, and the list is then marked as having no more
 * data. Once rows arrive, a header appears, and a footer note appears when a full page came back.
 * Tapping a row logs the click and plays the song or program.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.RewardSongTopListActivity;
import com.netease.cloudmusic.adapter.RewardSongAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.task.PlayResourceTask;
import com.netease.cloudmusic.ui.AnchorTipDialog;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class RewardTopListFragment extends PagerListViewFragment<MusicRewardInfo> {
    private View headerView, footerView;
    private TextView footerTextView;
    /**
     * offset is never changed, so every request asks for the first pageSize items.
     */
    private int offset = 0, pageSize = 100;
    private TextView headTextView;
    private ImageView infoButton;
    private boolean isTotalTop;
    /**
     * Set in initData from the intent extra, or -1 when absent, which every branch treats as the
     * program list.
     */
    private int listType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires fragment arguments. A tab value of 1 means the total list; any other value
        // means the weekly list.
        isTotalTop = getArguments().getInt("top_list_tab_key") == 1;
    }

    @Override
    public void initHeader(LayoutInflater layoutInflater) {
        onRefreshRequested(true);
        listView.getEmptyToast().hide();
        footerView = layoutInflater.inflate(R.layout.reward_song_toplist_footer, null);
        headerView = layoutInflater.inflate(R.layout.user_toplist_header, null);
        headTextView = (TextView) headerView.findViewById(R.id.headText);
        footerTextView = (TextView) footerView.findViewById(R.id.footerText);
        infoButton = (ImageView) headerView.findViewById(R.id.infoBtn);
        infoButton.setImageDrawable(NeteaseMusicUtils.createStateListDrawable(getActivity(), R.drawable.list_daren_icn_info, R.drawable.list_daren_icn_info_prs, -1, -1));
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Four dialog texts: song or program crossed with total or weekly.
                if (listType == 1) {
                    new AnchorTipDialog(getActivity(), view, isTotalTop ? R.string.rewardSongTotalTopList : R.string.rewardSongWeekTopListInfo).show();
                } else {
                    new AnchorTipDialog(getActivity(), view, isTotalTop ? R.string.rewardProgramTotalTopList : R.string.rewardProgramWeekTopList).show();
                }
            }
        });
        listView.addHeaderView(headerView);
        // Header and footer are attached now but stay hidden until onDataLoaded has rows to show.
        headerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        footerTextView.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // ListView reports null for header and footer positions, since they were added
                // without data, so the null check ignores taps on them.
                MusicRewardInfo musicRewardInfo = (MusicRewardInfo) adapterView.getItemAtPosition(position);
                if (musicRewardInfo != null) {
                    // For both songs and programs, the item id is passed to the play call.
                    long songId = musicRewardInfo.getItemId();
                    PlayExtraInfo info = new PlayExtraInfo(0l, null, 24, null, "awardToplist");
                    if (listType == 1) {
                        LogWriter.logWithArgs("click", new Object[]{"id", songId + "", "type", "song", "name", "awardToplist"});
                        PlayResourceTask.playSong(getActivity(), songId, null, info, true);
                    } else {
                        LogWriter.logWithArgs("click", new Object[]{"id", songId + "", "type", "dj", "name", "awardToplist"});
                        PlayResourceTask.playProgram(getActivity(), songId, null, info, true);
                    }
                }
            }
        });
    }

    @Override
    public int getListType() {
        return 100;
    }

    @Override
    public void initData() {

        // Read here rather than in onCreate because the adapter and loader below need it.
        listType = getActivity().getIntent().getIntExtra("extra_type_key", -1);
        listView.setAdapter(listAdapter = new RewardSongAdapter(getActivity(), listType));
        loadListener = new PagerListView.DataLoader<MusicRewardInfo>() {
            @Override
            public List<MusicRewardInfo> fetchList() {
                // Always asks for the first page, capped at pageSize.
                return ApiClient.getInstance().getRewardTopList(listType, isTotalTop, pageSize, offset);
            }

            @Override
            public void onDataLoaded(PagerListView<MusicRewardInfo> pagerListView, List<MusicRewardInfo> list) {
                // Emptiness is checked on the adapter, so an empty response shows the no-result
                // message.
                if (listView.getRealAdapter().isEmpty()) {
                    listView.showEmptyResource(R.string.noResult);
                } else {
                    listView.resetEmptyToast();

                    headerView.setVisibility(View.VISIBLE);
                    headTextView.setText(getString(R.string.rewardSongheadText));
                    // Stops the list from asking for more pages; this list is single-page.
                    pagerListView.markNoMoreData();

                    // The footer note appears only on a full page: 100 rows show it, 99 rows hide
                    // it.
                    if (list.size() == pageSize) {
                        footerView.setVisibility(View.VISIBLE);
                        footerTextView.setVisibility(View.VISIBLE);
                        footerTextView.setText(listType == 1 ? R.string.top100RewardSong : R.string.top100RewardProgram);
                    } else {
                        footerView.setVisibility(View.GONE);
                        footerTextView.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onLoadError(Throwable throwable) {
                RewardTopListFragment.this.onLoadError(throwable);
            }
        };

        listView.setDataLoader(loadListener);

        // Loads at once only for the weekly instance when the host RewardSongTopListActivity is on
        // tab 0; other instances wait for loadData.
        if (getActivity() != null && getActivity() instanceof RewardSongTopListActivity && !isTotalTop && ((RewardSongTopListActivity) getActivity()).getCurrentTab() == 0) {
            reload(null);
        }
    }

    @Override
    protected void loadData(Bundle bundle) {
        // Overrides the value taken from the arguments with the activity's current tab (1 means
        // total); this cast requires the host to be RewardSongTopListActivity.
        isTotalTop = ((RewardSongTopListActivity) getActivity()).getCurrentTab() == 1;
        resetList();
        // Old rows are cleared first, so switching between total and weekly never mixes the two
        // lists.
        listView.reloadData(true);
    }


}
