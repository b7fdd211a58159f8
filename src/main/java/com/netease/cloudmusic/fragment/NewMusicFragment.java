/*
 * Shows a list of new songs for one region, chosen by the MUSIC_TYPE argument, which defaults to
 * 7. onCreateView maps musicType to a banner image and a categoryCode, and categoryCode to
 * areaIndex, the index of the name in the newMusicType string array. It then builds a header with
 * favourite, play-all and manage buttons, and sets a DataLoader that fetches by musicType.
 * loadData hides the favourite button and the play-all area, and onDataLoaded shows them again
 * once songs have arrived. onClick saves the songs to a playlist, plays them all or opens playlist
 * management.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.NewMusicAndAlbumActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.adapter.MusicRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StatisticsUtils;

import java.util.List;

public class NewMusicFragment extends BaseSongListFragment implements View.OnClickListener{


    private PagerListView<MusicInfo> listView;
    private View headerView;
    private TextView musicsCountView;
    private ImageView thematicBanner;
    private ImageView favoriteButton;
    private ImageView managePlayListButton;
    private View playAllArea;
    /**
     * Passed to the adapter as its list index and to every PlayExtraInfo built here.
     */
    private int categoryCode;
    private int musicType;
    /**
     * Index into the newMusicType string array, used for the play source label.
     */
    private int areaIndex;
    private int bannerHeight;

    @Override
	public MusicListAdapter getAdapter() {
		return getMusicAdapter();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 7 when there are no arguments or the key is missing.
        musicType = getArguments() != null ? getArguments().getInt("MUSIC_TYPE", 7) : 7;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_base, container, false);
        listView = (PagerListView<MusicInfo>) view.findViewById(R.id.musicInfoList);
        listView.setNeedThemeShadow(false);
        headerView = inflater.inflate(R.layout.daily_and_new_music_header, null);
        musicsCountView = (TextView) headerView.findViewById(R.id.musicsCount);
        thematicBanner = (ImageView) headerView.findViewById(R.id.new_music_thematic_banner).findViewById(R.id.musicThematicBanner);
        favoriteButton = (ImageView) headerView.findViewById(R.id.new_music_thematic_banner).findViewById(R.id.musicFavoriteBtn);
        favoriteButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.index_btn_fav, R.drawable.index_btn_fav_prs, -1, -1));

        // Maps 7, 8, 16 and 96 to categories 15, 18, 16 and 17. Any other type leaves the category
        // at 0 and sets no banner image.
        categoryCode = 0;
        switch (musicType) {
            case 7:
                thematicBanner.setImageResource(R.drawable.index_new_china);
                categoryCode = 15;
                break;
            case 8:
                thematicBanner.setImageResource(R.drawable.index_new_japan);
                categoryCode = 18;
                break;
            case 16:
                thematicBanner.setImageResource(R.drawable.index_new_korea);
                categoryCode = 16;
                break;
            case 96:
                thematicBanner.setImageResource(R.drawable.index_new_america);
                categoryCode = 17;
                break;
        }
        // Category 15 maps to area 0, 17 to 1, 16 to 2 and 18 to 3. Category 0 leaves areaIndex as
        // it was, which is 0 on first creation.
        switch (categoryCode) {
            case 15:
                areaIndex = 0;
                break;
            case 16:
                areaIndex = 2;
                break;
            case 17:
                areaIndex = 1;
                break;
            case 18:
                areaIndex = 3;
                break;
            default:
                break;
        }


        // Dividing by 2.666… makes the banner height 3/8 of the screen width, so a width of 1080
        // px gives 405 px.
        bannerHeight = (int) (NeteaseMusicUtils.getScreenWidth(getActivity()) / 2.6666666666666665d);
        ViewGroup.LayoutParams params = thematicBanner.getLayoutParams();
        params.height = bannerHeight;
        thematicBanner.setLayoutParams(params);
        favoriteButton.setOnClickListener(this);
        playAllArea = headerView.findViewById(R.id.playAllArea);
        playAllArea.setOnClickListener(this);
        managePlayListButton = (ImageView) playAllArea.findViewById(R.id.managePlayListImg);
        managePlayListButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(), R.drawable.list_icn_mng, -1, -1,
                R.drawable.list_icn_mng_dis));
        managePlayListButton.setVisibility(View.VISIBLE);
        managePlayListButton.setOnClickListener(this);

        listView.addHeaderView(headerView);
        listView.addEmptyToast();
        bindRetryListener(listView.getEmptyToast());
        // buildPlayInfo reads areaIndex and categoryCode, so it must run after both switches.
        adapter = new MusicRankAdapter(getActivity(), 13, buildPlayInfo());
        adapter.setListIndex(categoryCode);
        listView.setAdapter(adapter);
        listView.setDataLoader(new PagerListView.DataLoader<MusicInfo>() {

            @Override
            public List<MusicInfo> fetchList() {
                return resolvePrivileges(ApiClient.getInstance().getNewMusic(musicType));
            }

            @Override
            public void onDataLoaded(PagerListView<MusicInfo> listView, List<MusicInfo> result) {
                // The count text and the hidden controls are shown only when songs were loaded.
                if (getMusicAdapter() != null && !getMusicAdapter().isEmpty()) {
                    favoriteButton.setVisibility(View.VISIBLE);
                    playAllArea.setVisibility(View.VISIBLE);
                    musicsCountView.setText(getString(R.string.playListInfoPlayNum, getMusicAdapter().getCount()));
                }
                if (NewMusicFragment.this.listView.getRealAdapter().isEmpty()) {
                    NewMusicFragment.this.listView.showEmptyResource(R.string.noResult);
                }
                scrollToTargetMusic(NewMusicFragment.this.listView);
            }

            @Override
            public void onLoadError(Throwable e) {
                if (NewMusicFragment.this.listView.getRealAdapter().isEmpty()) {
                    NewMusicFragment.this.listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                } else {
                    NewMusicFragment.this.listView.resetEmptyToast();
                    PlaybackDialogs.showToastRes(getActivity(), R.string.loadFail);
                }
            }
        });

        // Because && binds tighter than ||, the list loads either for type 7 when the host
        // activity's first tab is current, or when the AUTOLOAD argument is true.
        if (musicType == 7 && ((NewMusicAndAlbumActivity) getActivity()).getTabFragment().getCurrentTab() == 0 || (getArguments() != null && getArguments().getBoolean("AUTOLOAD"))) {
            reload((Bundle) null);
        }
        return view;
    }

    public PlayExtraInfo buildPlayInfo() {
        return new PlayExtraInfo(0L, getString(R.string.playSourceArea, getActivity().getResources().getStringArray(R.array.newMusicType)[areaIndex]), categoryCode);
    }



	@Override
    public boolean shouldReload(Bundle data) {
        return false;
    }

    @Override
    public void loadData(Bundle data) {
        favoriteButton.setVisibility(View.GONE);
        playAllArea.setVisibility(View.GONE);
        // Bundle.getInt returns 0 when the key is absent. Only musicType changes here, while the
        // banner, categoryCode and areaIndex keep the values set in onCreateView.
        musicType = data != null ? data.getInt("MUSIC_TYPE") : musicType;
        listView.reloadData(true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.musicFavoriteBtn:
                String playlistName = "";
                // Uses the same type-to-index mapping as areaIndex (7→0, 96→1, 16→2, 8→3). Any
                // other type leaves the name empty.
                switch (musicType) {
                    case 7:
                        playlistName = getString(R.string.collectRecommendNewDefaultName, getResources().getStringArray(R.array.newMusicType)[0]);
                        break;
                    case 8:
                        playlistName = getString(R.string.collectRecommendNewDefaultName, getResources().getStringArray(R.array.newMusicType)[3]);
                        break;
                    case 16:
                        playlistName = getString(R.string.collectRecommendNewDefaultName, getResources().getStringArray(R.array.newMusicType)[2]);
                        break;
                    case 96:
                        playlistName = getString(R.string.collectRecommendNewDefaultName, getResources().getStringArray(R.array.newMusicType)[1]);
                        break;
                }
                StatisticsUtils.logAction("c356");
                addToPlaylist(playlistName, getMusicList());
                break;
            case R.id.playAllArea:
                StatisticsUtils.logAction("c357");
                // The source label is chosen by the same type-to-index mapping. Any other type
                // leaves it empty.
                String playSource = "";
                switch (musicType) {
                    case 7:
                        playSource = getString(R.string.playSourceArea, getResources().getStringArray(R.array.newMusicType)[0]);
                        break;
                    case 8:
                        playSource = getString(R.string.playSourceArea, getResources().getStringArray(R.array.newMusicType)[3]);
                        break;
                    case 16:
                        playSource = getString(R.string.playSourceArea, getResources().getStringArray(R.array.newMusicType)[2]);
                        break;
                    case 96:
                        playSource = getString(R.string.playSourceArea, getResources().getStringArray(R.array.newMusicType)[1]);
                        break;
                }
                playAll(new PlayExtraInfo(0L, playSource, categoryCode));
                break;

            case R.id.managePlayListImg:
                ((NewMusicAndAlbumActivity) getActivity()).managePlayList();
                break;
        }
    }


	public MusicRankAdapter getMusicAdapter() {
		return getLocalAdapter();
	}

	/**
	 * Only scrolls to the target song again and does not fetch anything.
	 */
	public void reloadList() {
		scrollToTargetMusic(listView);
	}
}
