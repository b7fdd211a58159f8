/*
 * Shows a list of recently played local songs under a "recent play" section header, for a search
 * screen to pick from. initData installs the adapter and a DataLoader that reads the songs from
 * LocalMusicManager. onCreateView calls reload right away, so the list fills as soon as the view
 * exists. loadData starts the list's load, which runs fetchList and then onDataLoaded or
 * onLoadError. Tapping a row tries to play the song; if that is refused, the song is handed back
 * to the hosting SearchActivity as its result.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.SearchActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;

public class RecentPlayFragment extends PagerListViewFragment<LocalMusicInfo> {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class builds the view, including listView, before the background is applied and
        // loading begins.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        applyBackground(view);

        // Starts loading straight away instead of waiting for a later trigger.
        reload(null);

        return view;
    }

    @Override
    public void initHeader(LayoutInflater layoutInflater) {
        View header = layoutInflater.inflate(R.layout.common_section, null);
        ((TextView)header.findViewById(R.id.sectionName)).setText(R.string.recentPlay);
        listView.addHeaderView(header);
    }

    @Override
    public int getListType() {
        return 5;
    }

    @Override
    public void initData() {
        // Both fields are assigned here as well as installed on the list, so base-class code that
        // uses listAdapter or loadListener works on these same objects.
        listView.setAdapter(listAdapter = new RecentMusicAdapter(getActivity()));
        listView.setDataLoader(loadListener = new PagerListView.DataLoader<LocalMusicInfo>() {
            @Override
            public List<LocalMusicInfo> fetchList() {
                return LocalMusicManager.getInstance().getRecentMusic(5);
            }

            @Override
            public void onDataLoaded(PagerListView<LocalMusicInfo> pagerListView, List<LocalMusicInfo> list) {
                // The loaded list itself is not inspected here; only whether this was the list's
                // first load is passed on.
                RecentPlayFragment.this.onDataLoaded(false, pagerListView.isFirstLoad());
            }

            @Override
            public void onLoadError(Throwable throwable) {
                RecentPlayFragment.this.onLoadError(throwable);
            }
        });
    }

    @Override
    protected void loadData(Bundle bundle) {
        listView.load();
    }

    class RecentMusicAdapter extends BaseListAdapter<LocalMusicInfo> {
        public RecentMusicAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the song ids, so a row's id identifies the same song across reloads.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecentMusicViewHolder holder;
            // A recycled view is reused only when its tag holds a holder; any other view is
            // replaced by a freshly inflated row.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_recent_music_item, null);
                holder = new RecentMusicViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RecentMusicViewHolder) convertView.getTag();
            }

            // Binding happens for both new and recycled rows, so every field set in bindSong must
            // be set on every call to clear the previous song's values.
            holder.bindSong(position);
            return convertView;
        }

        class RecentMusicViewHolder {
            private TextView songNameView, artistNameView;
            private NeteaseMusicSimpleDraweeView albumImageView;
            private ImageView playingMarkView;
            private View itemView, mvIconView;

            public RecentMusicViewHolder(View itemView) {
                songNameView = (TextView) itemView.findViewById(R.id.songName);
                artistNameView = (TextView) itemView.findViewById(R.id.artistName);
                albumImageView = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.albumImage);
                playingMarkView = (ImageView) itemView.findViewById(R.id.playingMark);
                mvIconView = itemView.findViewById(R.id.mvIcon);
                this.itemView = itemView;
            }

            public void bindSong(int position) {
                final MusicInfo music = getItem(position);

                FrescoImageHelper.setImage(albumImageView, music.getAlbum().getImage());
                songNameView.setText(music.getMusicNameAndTransNames(null, true));
                // For singer "A" and album "B-C", the second line reads "A - B C", because hyphens
                // in the album name become spaces and the " - " separator stays distinct. With a
                // blank album name, only the singer is shown.
                String artistName = music.getSingerName();
                if (StringUtils.isNotBlank(music.getAlbumName())) {
                    artistName += " - " + StringUtils.replace(music.getAlbumName(), "-", " ");
                }
                artistNameView.setText(artistName);
                // The mark is visible only when the app has a playing item and the current music
                // id equals this song's id.
                playingMarkView.setVisibility(NeteaseMusicApplication.getInstance().hasPlayingItem() && (NeteaseMusicApplication.getInstance().getCurrentMusicId() == music.getId() || NeteaseMusicApplication.getInstance().getCurrentMusicId() == music.getId()) ? View.VISIBLE : View.GONE);
                mvIconView.setVisibility(!music.isHasMV() ? View.GONE : View.VISIBLE);
                // The listener is replaced on every bind because `music` is captured per bind and
                // the row view may be recycled for another song.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When tryPlayMusic returns false, the song goes back to the host as the
                        // chosen result; this cast requires the host to be a SearchActivity.
                        if (!PlaybackDialogs.tryPlayMusic(music, context, 1)) {
                            ((SearchActivity) getActivity()).returnResult(music);
                        }
                    }
                });
            }
        }
    }
}
