/*
 * Shows the users who rewarded one item as a ranked list under a header that shows the item's own
 * rank. loadData reads a MusicRewardInfo from the arguments, sets up the signed-in user's avatar
 * and the reward button, then starts the list load. The list's DataLoader fetches fresh reward
 * info by item id and type, then the rank info by that result's target id. It keeps the rank info
 * in the rankInfo field and returns its users. onDataLoaded reveals and fills the header, copies
 * the rank name into rewardInfo for the reward button's page title, and stops paging after the
 * first load. loadData relies on the views created in onCreateView, so onCreateView must run
 * first.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.RewardSongTopListActivity;
import com.netease.cloudmusic.activity.ThemeColorTopBarBrowserActivity;
import com.netease.cloudmusic.adapter.FansRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.virtual.RewardUserInfo;
import com.netease.cloudmusic.meta.virtual.RewardedPeopleRankInfo;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.FrescoImageHelper;

import java.util.List;

public class RewardedPeopleListFragment extends BaseFragment {
    private ViewGroup headerView;
    private PagerListView<RewardUserInfo> listView;
    private FansRankAdapter adapter;
    private MusicRewardInfo rewardInfo;
    /**
     * Written by fetchList and read by onDataLoaded, so the header always shows the response that
     * produced the current list.
     */
    private RewardedPeopleRankInfo rankInfo;
    private VFaceImage avatar;
    private CustomThemeTextView rewardButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_rewarded_people_list, container, false);
        rewardButton = (CustomThemeTextView) parent.findViewById(R.id.rewardBtn);
        avatar = (VFaceImage) parent.findViewById(R.id.headPortrait);
        // Inflated without a parent and hidden, so nothing shows in the header area until the
        // first load succeeds.
        headerView = (ViewGroup) inflater.inflate(R.layout.reward_people_list_header, null);
        headerView.setVisibility(View.GONE);
        listView = (PagerListView) parent.findViewById(R.id.list);
        listView.addHeaderView(headerView);
        listView.addEmptyToast();
        bindRetryListener(listView.getEmptyToast());
        listView.addLoadingFooter();
        listView.setDataLoader(new PagerListView.DataLoader<RewardUserInfo>() {
            @Override
            public List<RewardUserInfo> fetchList() {
                // The local rewardInfo shadows the field; the field, reached through the
                // outer-class reference, supplies the item id and reward type for the request.
                MusicRewardInfo rewardInfo = ApiClient.getInstance().getMusicRewardInfo(RewardedPeopleListFragment.this.rewardInfo.getItemId(), RewardedPeopleListFragment.this.rewardInfo.getRewardType());
                // The rank lookup uses the target id from the fresh response, not from the
                // argument object.
                rankInfo = ApiClient.getInstance().getRewardedPeopleRankInfo(rewardInfo.getTargetId());
                return rankInfo.getRewardUserInfos();
            }

            @Override
            public void onDataLoaded(PagerListView<RewardUserInfo> view, List<RewardUserInfo> list) {
                headerView.setVisibility(View.VISIBLE);
                bindRankInfo(rankInfo);
                rewardInfo.setRewardSongName(rankInfo.getName());
                // Everything arrives in one response, so the loader is stopped after the first
                // page.
                view.markNoMoreData();
            }

            @Override
            public void onLoadError(Throwable t) {
                // A failed load replaces the list with a tap-to-retry state only when nothing has
                // been shown yet; otherwise the loaded rows stay.
                if (listView.getRealAdapter().isEmpty()) {
                    listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });
        adapter = new FansRankAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the list's adapter, which counts the header row,
                // so the raw position maps to the right user.
                RewardUserInfo userInfo = (RewardUserInfo) parent.getItemAtPosition(position);
                ProfileActivity.startWithUserId(getActivity(), userInfo.getUserId());
            }
        });
        return parent;
    }

    private void bindRankInfo(RewardedPeopleRankInfo response) {
        // In night theme the highlight uses a fixed colour resource; otherwise it uses the current
        // theme colour.
        int color = NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ?
                getActivity().getResources().getColor(R.color.nightY1) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();
        View headerContainer = headerView.findViewById(R.id.headerContainer);
        CustomThemeTextView songName = (CustomThemeTextView) headerView.findViewById(R.id.songName);
        CustomThemeTextView songRank = (CustomThemeTextView) headerView.findViewById(R.id.songRank);
        NeteaseMusicSimpleDraweeView songIcon = (NeteaseMusicSimpleDraweeView) headerView.findViewById(R.id.songCover);

        songName.setText(response.getName());
        String prefix = getString(R.string.rewardRankInfo);
        // Text is prefix + rank + suffix. The spans treat only the final character as the suffix.
        // Example: a 4-char prefix, rank 12 and a 1-char suffix give length 7. Bold and 20dp cover
        // 4..6 ("12"), 15dp covers 6..7, and the colour covers 4..7.
        SpannableString sp = new SpannableString(prefix + response.getRank() + getString(R.string.rankPosition));
        sp.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), sp.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(20, true), prefix.length(), sp.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(15, true), sp.length() - 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(color), prefix.length(), sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        songRank.setText(sp);
        FrescoImageHelper.setImage(songIcon, response.getCoverUrl());
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header opens the top list for this reward type, read from the field when the
                // user taps.
                RewardSongTopListActivity.start(getActivity(), rewardInfo.getRewardType());
            }
        });
    }

    @Override
    protected void loadData(Bundle arguments) {
        // Must be set before listView.loadData(), because fetchList reads this field for its
        // request.
        rewardInfo = (MusicRewardInfo) arguments.getSerializable("extra_reward_info");
        avatar.loadBadge(0, SessionManager.getInstance().getProfile().getAvatarUrl(), 0);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                // The title uses rewardSongName, which comes from the arguments until onDataLoaded
                // overwrites it with the rank name.
                ThemeColorTopBarBrowserActivity.startWithArtistType(act,
                        act.getString(R.string.rewardWebViewTitle, rewardInfo.getRewardSongName()),
                        rewardInfo.getRewardArtistId(),
                        rewardInfo.getRewardType(),
                        rewardInfo.getItemId()
                );
            }
        });
        listView.loadData();
    }
}
