/*
 * Shows the user's subscribed artists in a paged recycler list whose row 0 is a header that opens
 * the recommended-artists screen. The loader fetches 50 artists at the current offset and stores
 * hasMore and a cursor from the response. On the first page it also inserts a null placeholder for
 * the header. The UI callback then advances offset by 50 and disables load-more when nothing is
 * left. On the first page it also reports a count and shows an empty hint if only the header is
 * present. A local broadcast receiver keeps the list in step with type-60 subscribe and
 * unsubscribe events, and an "empty" argument skips loading and shows the hint directly.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.GenericArtist;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetItem;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

import org.xjy.android.nova.widget.NovaRecyclerView;

public class MyArtistFragment extends TrackedFragment {

    /**
     * Cached in onCreateView and used by the adapter's click listeners, dialogs and the loader.
     */
    private Activity activity;
    private ThemeResourceManager themeManager;
    /**
     * Read once in onCreateView; the adapter's colors and every night-mode tint derive from it.
     */
    private boolean nightMode;
    private NovaRecyclerView recyclerView;
    private ArtistAdapter artistAdapter;
    /**
     * Both this and hasMore are written by loadArtists during the fetch and read in
     * onArtistsLoaded, hence volatile.
     */
    private volatile int lastCursor;
    private volatile boolean hasMore;
    /**
     * Number of entries already requested, advanced by 50 per loaded page. A value of 0 marks the
     * first page, which alone gets the header placeholder, the count report, the empty hint and
     * the load-failure view.
     */
    private int offset;
    /**
     * Registered at the end of onCreateView and unregistered in onDestroyView, so it lives only as
     * long as the view.
     */
    private BroadcastReceiver collectReceiver;
    /**
     * Styled hint built on the first call to showEmptyHint and reused afterwards.
     */
    private CharSequence emptyHint;

    /**
     * Holds one artist row's views; the image and info ids come from the design support library's
     * R class, the name and action ids from the app's.
     */
    class ArtistViewHolder extends NovaRecyclerView.NovaViewHolder {
        SimpleDraweeView avatarView;
        TextView nameView;
        TextView infoView;
        ImageView actionView;

        ArtistViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(android.support.design.R.id.image);
            nameView = (TextView) itemView.findViewById(R.id.name);
            infoView = (TextView) itemView.findViewById(android.support.design.R.id.info);
            actionView = (ImageView) itemView.findViewById(R.id.action);
        }
    }

    /**
     * Uses two view types, 101 for the header at position 0 and 100 for artist rows. The item list
     * therefore always keeps a null at index 0 standing in for the header.
     */
    class ArtistAdapter extends NovaRecyclerView.NovaAdapter<GenericArtist, NovaRecyclerView.NovaViewHolder> {

        /**
         * Field initializers read nightMode and themeManager, so both must be set before the
         * adapter is constructed, as onCreateView does.
         */
        private int titleColor = nightMode ? themeManager.getNightColor(0xFF333333) : 0xFF333333;
        private int infoColor = nightMode ? themeManager.getNightColor(0xFF888888) : 0xFF888888;
        private int avatarSize = NeteaseMusicUtils.dpToPx(70);

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            NovaRecyclerView.NovaViewHolder vHolder;
            // The header branch returns directly; vHolder is assigned only on the artist-row path.
            if (viewType == 101) {
                TextView headerView = new TextView(parent.getContext());
                headerView.setTextSize(13);
                headerView.setTextColor(titleColor);
                headerView.setText(R.string.recommendArtistForYou);
                headerView.setBackgroundColor(nightMode ? themeManager.getNightColor(0xFFFFFFFF) : 0xFFFFFFFF);
                int padding10 = NeteaseMusicUtils.dpToPx(10);
                headerView.setPadding(padding10, 0, padding10 * 2, 0);
                headerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.myartist_icn_artists, 0, R.drawable.lists_icn_arr, 0);
                if (nightMode) {
                    // mutate() gives each compound drawable its own state, so the night tint does
                    // not leak into other users of the same resource.
                    for (Drawable drawable : headerView.getCompoundDrawables()) {
                        if (drawable != null) {
                            drawable.mutate().setColorFilter(0xFF5D5D63, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }
                headerView.setCompoundDrawablePadding(padding10);
                headerView.setGravity(Gravity.CENTER_VERTICAL);
                // Builds a full-width, 40dp-tall header row, with padding 10dp on the left and
                // 20dp on the right.
                headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.dpToPx(40)));
                headerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putBoolean("empty", false);
                        // The recommended-artists fragment is added over this one in
                        // R.id.container and pushed on the back stack, so Back returns to this
                        // list.
                        Fragment recommended = Fragment.instantiate(activity, RecommendArtistFragment.class.getName(), args);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, recommended).addToBackStack(null).commit();
                        LogWriter.logEvent("d11c5");
                    }
                });
                return new NovaRecyclerView.NovaViewHolder(headerView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_artist_item, parent, false);
                ArtistViewHolder viewHolder = new ArtistViewHolder(itemView);
                vHolder = viewHolder;
                viewHolder.setDivider(1, nightMode ? 0x0DFFFFFF : 0x19000000, avatarSize, 0, false);
                if (nightMode) {
                    viewHolder.avatarView
                            .getHierarchy()
                            .setOverlayImage(new ColorDrawable(0x4D000000));
                    viewHolder.actionView.setColorFilter(0xFF3E3F43, PorterDuff.Mode.SRC_ATOP);
                }
                viewHolder.nameView.setTextColor(titleColor);
                viewHolder.infoView.setTextColor(infoColor);
                int bgResId = nightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector;
                viewHolder.actionView.setBackgroundResource(bgResId);
                viewHolder.itemView.setBackgroundResource(bgResId);
            }
            return vHolder;
        }

        @Override
        protected int getNormalItemViewType(int position) {
            // Only position 0 is the header; each later position is an artist row.
            return position == 0 ? 101 : 100;
        }

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder vHolder, int position) {
            // Header rows need no binding because their text and click listener are fixed when
            // created.
            if (vHolder.getItemViewType() == 100) {
                ArtistViewHolder viewHolder = (ArtistViewHolder) vHolder;
                final GenericArtist artist = getItem(position);
                FrescoImageHelper.setImage(viewHolder.avatarView, artist.getImageUrl());
                final String name = artist.getName();
                viewHolder.nameView.setText(name);
                // The info line is formatted from the artist's album count and MV count.
                viewHolder.infoView.setText(getString(R.string.artistInfoFormat, artist.getAlbumCount(), artist.getMvCount()));
                viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<BottomSheetItem> items = new ArrayList<>();
                        items.add(new BottomSheetItem(activity, new BottomSheetItem.OnItemAction() {
                            @Override
                            public void onAction(BottomSheetItem item) {
                                LogWriter.logEvent("d11c2");
                                artist.setSubscribed(true);
                                new ArtistSubscribeTask(activity, artist, null, false).doExecute(new Void[0]);
                            }
                        }, 0, R.string.delete, R.drawable.lay_icn_delete) {});
                        // The action sheet's title is the artist name formatted into
                        // R.string.artistName.
                        MusicActionDialog.show(activity, getString(R.string.artistName, name), items);
                    }
                });
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("d11c1");
                        // Tapping the row opens the artist page by id.
                        ArtistActivity.start(activity, artist.getId());
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // themeManager and nightMode are set before new ArtistAdapter() below, because the
        // adapter's field initializers read them.
        activity = getActivity();
        activity.setTitle(R.string.myArtist);
        themeManager = ThemeResourceManager.getInstance();
        nightMode = themeManager.isNightMode();
        recyclerView = new NovaRecyclerView(activity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new NovaRecyclerView.NovaItemDecoration());
        recyclerView.enableLoadMore();
        recyclerView.setPlaceholderHeight(themeManager.getDimensionPixelSize(R.dimen.listPlaceHoldItemHeight));
        artistAdapter = new ArtistAdapter();
        recyclerView.setAdapter(artistAdapter);
        recyclerView.setLoader(new org.xjy.android.nova.loader.NovaLoader(activity) {

            @Override
            public Object loadInBackground() {
                // Network work stays in loadArtists; list and view changes happen in onItemsLoaded
                // and onLoadFailed.
                return loadArtists();
            }

            @Override
            public void onItemsLoaded(Object data) {
                List<GenericArtist> artists = (List<GenericArtist>) data;
                onArtistsLoaded(artists);
            }

            @Override
            public void onLoadFailed(Throwable t) {
                // The error view replaces only an empty first page, so a failed later page leaves
                // loaded rows in place. Tapping the error view calls load() again.
                if (isAdded() && offset == 0) {
                    recyclerView.disableLoadMore();
                    SpannableString errorMsg = new SpannableString(activity.getString(R.string.loadFail));
                    errorMsg.setSpan(new ForegroundColorSpan(nightMode ? themeManager.getNightColor(0xFF666666) : 0xFF666666), 0, errorMsg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    recyclerView.showEmptyView(errorMsg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recyclerView.load();
                        }
                    });
                }
            }

            public void onArtistsLoaded(List<GenericArtist> artists) {
                if (MyArtistFragment.this.isAdded()) {
                    // hasMore comes from the response just loaded, so load-more is turned off
                    // after the last page.
                    if (!hasMore) {
                        recyclerView.disableLoadMore();
                    }
                    if (offset == 0) {
                        // Runs once, while offset is still 0 and before the increment below. It
                        // reports lastCursor to MyMusicFragment.sendCollectedCount under type 60.
                        MyMusicFragment.sendCollectedCount(getActivity(), 60, lastCursor);
                        // A size of 1 means the page holds only the header placeholder, so there
                        // are no subscribed artists.
                        if (artists.size() == 1) {
                            showEmptyHint();
                        }
                    }
                    // Advances by the requested page size, not the returned count, so after the
                    // first page the next request asks for 50 at offset 50.
                    offset += 50;
                }
            }

            public List<GenericArtist> loadArtists() {
                // The response array holds the artist list at [0], the more-data flag at [1] and
                // an int stored as lastCursor at [2].
                Object[] artistData = ApiClient.getInstance().getSubscribedArtists(50, offset);
                hasMore = (boolean) artistData[1];
                lastCursor = (int) artistData[2];
                List<GenericArtist> data = (List<GenericArtist>) artistData[0];
                // Only the first page gets the placeholder, so later pages append artists with no
                // extra nulls.
                if (offset == 0) {
                    // position 0 holds the recommend-artist header row
                    data.add(0, null);
                }
                return data;
            }
        });
        collectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Integer.MIN_VALUE as the default makes intents without a type fall through the
                // switch untouched.
                int type = intent.getIntExtra("type", Integer.MIN_VALUE);
                switch (type) {
                    case 60:
                        GenericArtist artist = (GenericArtist)intent.getSerializableExtra("object");
                        List<GenericArtist> artists = artistAdapter.getItems();
                        // A newly subscribed artist goes to index 1, directly under the header, so
                        // it appears first.
                        if (artist.isSubscribed()) {
                            artists.add(1, artist);
                            artistAdapter.notifyItemInserted(1);
                            if (artists.size() > 1) {
                                // Clears any empty hint now that at least one artist row exists.
                                recyclerView.hideEmptyView();
                            }
                        } else {
                            // The search starts at 1 to skip the null header and matches by id.
                            // Only the first match is removed, and when none matches, index ends
                            // at max and the list is left alone.
                            int index, max = artists.size();
                            for (index = 1; index < max; index++) {
                                if (artists.get(index).getId() == artist.getId()) {
                                    break;
                                }
                            }
                            if (index < max) {
                                artists.remove(index);
                                artistAdapter.notifyItemRemoved(index);
                                // Fewer than 2 items means only the header remains, so the empty
                                // hint returns.
                                if (artists.size() < 2) {
                                    showEmptyHint();
                                }
                            }
                        }
                        break;
                }
            }
        };
        Bundle args = getArguments();
        List<GenericArtist> data = new ArrayList<>();
        // Seeds the header placeholder so row 0 exists before the first page arrives, or before
        // an artist collected on the empty screen is inserted below it.
        data.add(null);
        artistAdapter.setItems(data);
        // With "empty" set, no page is requested: the hint is shown over the lone header and rows
        // arrive only through collectReceiver.
        if (args != null && args.getBoolean("empty")) {
            showEmptyHint();
        } else {
            recyclerView.load();
        }
        // Registered after the initial items are set, so an insert at index 1 always has the
        // header row before it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(collectReceiver, new IntentFilter("com.netease.cloudmusic.action.COLLECT"));
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in each onCreateView, so a recreated view
        // does not end up with two receivers.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(collectReceiver);
        super.onDestroyView();
    }

    /**
     * Styles the hint in two parts split at the first newline. The part before it is darker and
     * 16dp, and the rest from the newline on is lighter and 15dp. Without a newline the split
     * falls at 7. For example, "Hello\nWorld" splits at 5, styling 0 to 5 and then 5 to 11.
     */
    private void showEmptyHint() {
        if (emptyHint == null) {
            String emptyString = getString(R.string.noCollectedArtistHint);
            int sepPos = emptyString.indexOf('\n') == -1 ? 7 : emptyString.indexOf('\n');
            int len = emptyString.length();
            SpannableString emptyHint = new SpannableString(emptyString);
            emptyHint.setSpan(new ForegroundColorSpan(nightMode ? themeManager.getNightColor(0xFF666666) : 0xFF666666), 0, sepPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyHint.setSpan(new AbsoluteSizeSpan(16, true), 0, sepPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyHint.setSpan(new ForegroundColorSpan(nightMode ? themeManager.getNightColor(0xFF999999) : 0xFF999999), sepPos, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyHint.setSpan(new AbsoluteSizeSpan(15, true), sepPos, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.emptyHint = emptyHint;
        }
        recyclerView.showEmptyView(emptyHint, null);
    }

}
