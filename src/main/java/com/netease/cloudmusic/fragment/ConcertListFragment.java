/*
 * Lists the concerts of the artist named by the "artist_id" argument in a NovaRecyclerView. A
 * NovaLoader fetches the list through ApiClient in the background, and loadData starts that
 * loader. An empty result shows a no-more-concerts message, and a failure shows a tappable retry
 * message. Tapping a row opens the concert page in EmbedBrowserActivity and logs a click with the
 * concert id and this artist id.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.List;

import org.xjy.android.nova.loader.NovaLoader;
import org.xjy.android.nova.widget.NovaRecyclerView;

public class ConcertListFragment extends BaseFragment {
    private NovaRecyclerView recyclerView;
    private Activity activity;
    /**
     * Read from the arguments before reload is called, because the loader reads it on its
     * background thread.
     */
    private long artistId;

    /**
     * Caches the cover, name and date views of one concert_info_item row.
     */
    class ConcertViewHolder extends NovaRecyclerView.NovaViewHolder {
        NeteaseMusicSimpleDraweeView cover;
        TextView nameView;
        TextView dateView;

        public ConcertViewHolder(View itemView) {
            super(itemView);
            cover = (NeteaseMusicSimpleDraweeView) itemView.findViewById(R.id.concertCover);
            nameView = (TextView) itemView.findViewById(R.id.concertName);
            dateView = (TextView) itemView.findViewById(R.id.concertDate);
        }
    }

    class ConcertAdapter extends NovaRecyclerView.NovaAdapter {
        private LayoutInflater inflater;

        ConcertAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            return new ConcertViewHolder(inflater.inflate(R.layout.concert_info_item, parent, false));
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, int position) {
            ConcertViewHolder viewHolder = (ConcertViewHolder) holder;
            // The adapter's items are the ConcertInfo objects returned by the loader.
            final ConcertInfo concertInfo = (ConcertInfo) getItem(position);
            FrescoImageHelper.setImage(viewHolder.cover, concertInfo.getCover());
            viewHolder.nameView.setText(concertInfo.getName());
            viewHolder.dateView.setText(concertInfo.getFormatTime());
            // The listener captures this row's concertInfo, so it is reset on every bind to follow
            // the recycled row.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmbedBrowserActivity.startWithShareTarget(getActivity(), concertInfo.getUrl());
                    // Arguments are key/value pairs in order, with both ids turned into strings by
                    // concatenation.
                    LogWriter.logWithArgs("click",
                            new Object[]{"type", "concert", "page", "allconcerts", "id", "" + concertInfo.getId(),
                            "sourceid", "" + artistId});
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        recyclerView = new NovaRecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        final ConcertAdapter adapter = new ConcertAdapter(inflater);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoader(new NovaLoader<List<ConcertInfo>>(activity) {

            @Override
            public List<ConcertInfo> loadInBackground() {
                return ApiClient.getInstance().getArtistConcerts(artistId);
            }

            @Override
            public void onItemsLoaded(List<ConcertInfo> data) {
                // A null list shows nothing here, and only a list with exactly zero items shows
                // the empty message.
                if (data != null && data.size() == 0) {
                    recyclerView.showEmptyView(getString(R.string.noMoreConcertInfo), null);
                }
            }

            @Override
            public void onLoadFailed(Throwable e) {
                // On failure the load-failed text gets a listener that calls recyclerView.load(), the
                // same call loadData makes.
                recyclerView.showEmptyView(getString(R.string.loadFailClick), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recyclerView.load();
                    }
                });
            }

        });
        Bundle args = getArguments();
        // getLong returns 0 when the key is missing.
        artistId = args.getLong("artist_id");
        reload(null);
        return recyclerView;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // The loader reads artistId, so this must run after the argument has been read in
        // onCreateView.
        recyclerView.load();
    }
}
