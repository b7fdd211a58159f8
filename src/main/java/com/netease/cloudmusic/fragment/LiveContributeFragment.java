/*
 * Shows a live event's contribution ranking: a list of users with rank, avatar, name and vote
 * count, under a header grid of ranked artists. loadData stores the live id from the arguments and
 * asks the PagerListView to load. Its DataLoader fetches one LiveToplist, returns its users as the
 * list data and, in onDataLoaded, takes the toplist's artists and shows or hides the header. The
 * artists and users fields are shared between the loader callbacks and the adapters, so
 * ArtistAdapter reads whichever list onDataLoaded last assigned. The list is marked as having no
 * more pages after the first load, so one request yields the whole ranking.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.ArtistLive;
import com.netease.cloudmusic.meta.LiveToplist;
import com.netease.cloudmusic.meta.UserLive;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.ScrollGridView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveContributeFragment extends BaseFragment{

    /**
     * Looks up the row's subviews once per inflated row so recycled rows skip findViewById; bind
     * rewrites every styled property because a reused row may still carry the look of another
     * rank.
     */
    private class ContributionViewHolder{

        private TextView rankView;
        private TextView nameView;
        private TextView voteView;
        private VFaceImage faceView;
        private RelativeLayout meIconLayout;


        public ContributionViewHolder(View root) {
            rankView = (TextView)root.findViewById(R.id.contributionListNum);
            nameView = (TextView)root.findViewById(R.id.contributionUserName);
            voteView = (TextView)root.findViewById(R.id.contributionVoteCount);
            faceView = (VFaceImage)root.findViewById(R.id.contributionFaceIcon);
            meIconLayout = (RelativeLayout)root.findViewById(R.id.meIcon);
        }

        /**
         * position is the list index, not the rank value: indexes 0, 1 and 2 get size 16 yellow
         * text and the crown background, any other index gets size 13 grey text and background 0,
         * which removes a crown left by a recycled top row.
         */
        public void bind(int position, UserLive user) {
            rankView.setText(user.getRank());
            // The first three ranks get a crown
            if(position >= 0 && position <=2) {
                rankView.setTextSize(16);
                rankView.setTextColor(LiveContributeFragment.this.getResources().getColor(R.color.liveRankYellow));
                meIconLayout.setBackgroundResource(R.drawable.live_icn_crown);
            } else {
                rankView.setTextSize(13);
                rankView.setTextColor(LiveContributeFragment.this.getResources().getColor(R.color.liveRankGrey));
                meIconLayout.setBackgroundResource(0);
            }
            faceView.loadBadge(user.getAuthStatus(), user.getAvatarUrl(), user.getUserType());
            nameView.setText(user.getNickname());
            // The name color is reset to the day or night default on every bind before the isMe
            // check, so a row reused after showing the current user does not keep the highlight
            // color.
            nameView.setTextColor(LiveContributeFragment.this.getResources().getColor(NeteaseMusicUtils.isNightMode() ? R.color.nightY3 : R.color.listTextColor));
            if(user.isMe()) {
                nameView.setTextColor(LiveContributeFragment.this.getResources().getColor(R.color.liveMeColor));
            }
            voteView.setText(String.valueOf(user.getVotedCount()));
        }
    }

    /**
     * Rows come from BaseListAdapter's own data, which the PagerListView fills with the users that
     * fetchList returns.
     */
    private class ContributionAdapter extends BaseListAdapter<UserLive> {

        private Context context;

        public ContributionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            ContributionViewHolder holder;
            // A recycled view without a tag is treated like no view and a new row is inflated, so
            // getTag is only cast to a holder that was set here.
            if (convertView == null || convertView.getTag() == null) {
                View root = LayoutInflater.from(context).inflate(R.layout.contribution_user_item, null);
                holder = new ContributionViewHolder(root);
                convertView = root;
                convertView.setTag(holder);
            } else {
                holder = (ContributionViewHolder) convertView.getTag();
            }

            holder.bind(position, getItem(position));
            return convertView;
        }
    }

    /**
     * Backs the header grid; it keeps no list of its own and reads the fragment's artists field on
     * every call, so after notifyDataSetChanged the grid shows the list onDataLoaded assigned.
     */
    private class ArtistAdapter extends BaseAdapter {

        private Context context;

        @Override
        public Object getItem(int position) {
            return getArtist(position);
        }

        public ArtistAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return artists.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public ArtistLive getArtist(int position) {
            return artists.get(position);
        }

        public View getView(int position,View convertView, ViewGroup parent) {

            View root;
            // The row stores itself as its tag, so a reused view is returned as it is and its
            // subviews are looked up again on every call.
            if (convertView == null || convertView.getTag() == null) {
                root = LayoutInflater.from(context).inflate(R.layout.live_singer_item, null);
                root.setTag(root);
            } else {
                root = (View) convertView.getTag();
            }

            ArtistLive artist = getArtist(position);

            NeteaseMusicSimpleDraweeView imageView = (NeteaseMusicSimpleDraweeView) root.findViewById(R.id.liveArtistIcon);
            // The image is only requested when the URL starts with an http or https scheme; any
            // other value leaves the drawee untouched.
            if (artist.getImageUrl().startsWith("http://") || artist.getImageUrl().startsWith("https://")) {
                FrescoImageHelper.setImage(imageView, artist.getImageUrl());
            }

            // Unlike the contribution rows, which show the plain number, the artist vote count
            // goes through formatNumber first.
            String voteCount = NeteaseMusicUtils.formatNumber(artist.getVotedCount());
            TextView voteCountView = (TextView) root.findViewById(R.id.liveVoteCount);
            voteCountView.setText(voteCount);

            TextView nameView = (TextView) root.findViewById(R.id.liveArtistName);
            nameView.setText(artist.getName());

            return root;
        }
    }

    private PagerListView<UserLive> liveListView;
    private LiveToplist toplist;
    private ScrollGridView artistGrid;
    private long liveId;
    /**
     * Replaced, not refilled, by onDataLoaded with the toplist's own artist list.
     */
    private List<ArtistLive> artists = new ArrayList();
    private ArtistAdapter artistAdapter;
    private ContributionAdapter contributionAdapter;
    private View artistHeader;
    /**
     * Set by fetchList to the fetched users and checked in onDataLoaded to decide whether to show
     * the no-vote message.
     */
    private List<UserLive> users = new ArrayList();

    public static class LiveArgs {
        /**
         * The key loadData reads the live id from; it is read with getLong, so callers must store
         * a long under it.
         */
        public static String liveIdKey = "liveid";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live_contribute, null);
        liveListView = (PagerListView) root.findViewById(R.id.livelistview);
        liveListView.addEmptyToast();
        // initArtistHeader adds the header to liveListView, so it must run after liveListView is
        // looked up; the header starts hidden until loaded data has artists.
        initArtistHeader();
        contributionAdapter = new ContributionAdapter(getActivity());
        liveListView.setAdapter(contributionAdapter);
        liveListView.setDataLoader(new PagerListView.DataLoader<UserLive>() {
            public List<UserLive> fetchList() {
                // The whole toplist is kept in a field so onDataLoaded can take its artists; only
                // the users go back to the PagerListView as list data.
                toplist = ApiClient.getInstance().getLiveToplist(liveId);
                users = toplist.getUsers();
                return users;
            }

            public void onDataLoaded(PagerListView<UserLive> userLivePagerListView, List<UserLive> userLives) {

                // clear empties the previous list object before the field is pointed at the
                // toplist's list.
                artists.clear();
                artists = toplist.getArtists();
                // An empty artist list hides the header and a non-empty one shows it, so the
                // header follows each reload; the null check guards only the hiding branch.
                if(artists.isEmpty() && artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                artistAdapter.notifyDataSetChanged();
                if(!artists.isEmpty()) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                // The full ranking comes back in one response, so paging stops after this first
                // load.
                liveListView.markNoMoreData();

                // The no-vote message appears when either the adapter or the fetched users list is
                // empty.
                if(liveListView.getRealAdapter().isEmpty() || users.size() == 0) {
                    liveListView.showEmptyResource(R.string.hasNoVoteInfo);
                }
            }

            public void onLoadError(Throwable throwable) {
                // The retry message only replaces an empty list; rows already shown stay visible
                // when a reload fails.
                if (liveListView.getRealAdapter().isEmpty()) {
                    liveListView.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        return root;
    }

    /**
     * Builds the header with the artist and user section titles and the artist grid; the titles
     * get the night color only in night mode and otherwise keep the layout's color.
     */
    private void initArtistHeader() {

       artistHeader = LayoutInflater.from(getActivity()).inflate(R.layout.live_singer_list, null);
       artistHeader.setVisibility(View.GONE);
       LinearLayout artistLayout = (LinearLayout) artistHeader.findViewById(R.id.live_topartist_title);
       ((TextView) artistLayout.findViewById(R.id.subtitle_content)).setText(getResources().getString(R.string.artistRank));
       LinearLayout usersLayout = (LinearLayout) artistHeader.findViewById(R.id.live_topuser_title);
       ((TextView) usersLayout.findViewById(R.id.subtitle_content)).setText(getResources().getString(R.string.userRank));
       if(NeteaseMusicUtils.isNightMode()) {
           ((TextView) artistLayout.findViewById(R.id.subtitle_content)).setTextColor(getResources().getColor(R.color.nightY3));
           ((TextView) usersLayout.findViewById(R.id.subtitle_content)).setTextColor(getResources().getColor(R.color.nightY3));
       }
       artistGrid = (ScrollGridView) artistHeader.findViewById(R.id.liveArtistGridView);
       artistAdapter = new ArtistAdapter(getActivity());
       artistGrid.setAdapter(artistAdapter);
       liveListView.addHeaderView(artistHeader);
    }

    @Override
    protected boolean shouldReload(Bundle newArguments) {
        // Every argument change leads to a reload, with the list's paging state reset first.
        liveListView.resetState();
        return true;
    }

    @Override
    protected void loadData(Bundle initArguments) {
        // liveId must be set before loading starts because fetchList reads this field when the
        // loader runs.
        liveId = initArguments.getLong(LiveArgs.liveIdKey);
        liveListView.loadData();
    }

}
