/*
 * Shows an artist's info page: a list of info groups with a concert header, a horizontal row of
 * similar artists, and a trailing spacer in the footer. A single background fetch reads similar
 * artists and then info groups for artistId. onDataLoaded shows the empty message only when the
 * groups, similar artists and concert more-count are all empty, then fills the similar-artist row
 * and resizes the spacer. The spacer starts at screen height and is shrunk to the room left below
 * the content, minus the tab strip. Concert data arrives from outside through showConcertInfo.
 * shouldReload clears state whenever the activity's artist id differs from the loaded one.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.ConcertInfoListActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.adapter.ArtistAdapter2;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.ArtistInfoGroup;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class ArtistInfoFragment extends BaseFragment implements ArtistActivity.BackStackListener {

    private PagerListView<ArtistInfoGroup> infoList;

    private ArtistAdapter2 infoAdapter;

    /**
     * Builds the similar-artist item views; they are added by hand to a LinearLayout and never
     * shown through a list.
     */
    private SimilarArtistAdapter similarArtistAdapter;

    /**
     * Written by the background fetch and read in onDataLoaded; null until the first load and
     * again after resetState.
     */
    private List<Artist> similarArtists;

    private ViewGroup similarArtistsView;
    private LinearLayout similarArtistsLayout;
    private HorizontalScrollView similarArtistScroll;

    /**
     * Set in loadData; used by the fetch, by shouldReload, and as the source id in impression
     * logs.
     */
    private long artistId;

    /**
     * Last footer; its height is recomputed after loading so that it only fills space below the
     * content.
     */
    private View footerSpacer;

    private ViewGroup concertInfoView;

    /**
     * Null until a concert arrives with more than one entry; the ViewStub is inflated once and
     * then only shown or hidden.
     */
    private ViewGroup moreConcertContainer;

    private View concertItemContainer;

    private ViewGroup similarArtistTitle;

    /**
     * Last value passed to showConcertInfo, possibly null; read by reportConcertImpression.
     */
    private ConcertInfo currentConcert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pagelistview, null);
        applyBackground(view);
        infoList = (PagerListView<ArtistInfoGroup>) view.findViewById(R.id.pagerListview);
        LinearLayout stubContainer = new LinearLayout(getActivity());
        View statusStub = new View(getActivity());
        // Empty first header, as tall as the activity's minimum header height, that keeps the
        // first rows below that header.
        statusStub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((ArtistActivity) getActivity()).getMinHeaderHeight()));
        stubContainer.addView(statusStub);
        infoList.addHeaderView(stubContainer);
        infoList.initWithFragment(this, new PagerListView.DataLoader<ArtistInfoGroup>() {
            @Override
            public List<ArtistInfoGroup> fetchList() {
                // Fetched in the same background call before the groups, and kept in the field for
                // onDataLoaded.
                similarArtists = ApiClient.getInstance().getSimilarArtists(artistId);
                return ApiClient.getInstance().getArtistInfoGroups(artistId);
            }

            @Override
            public void onDataLoaded(PagerListView<ArtistInfoGroup> pagerListView, List<ArtistInfoGroup> data) {
                // All info comes in a single request, so paging ends after the first load.
                pagerListView.markNoMoreData();
                if (infoList.getRealAdapter().isEmpty() && (similarArtists == null || similarArtists.isEmpty()) && (concertInfo == null || concertInfo.getMoreCount() == 0)) {
                    infoList.showEmptyResource(R.string.hasNoArtistIntro);
                }

                if (similarArtists != null) {
                    // The title hides for an empty result, but showSimilarArtists still runs so
                    // old artist views are removed.
                    similarArtistTitle.setVisibility(similarArtists.size() == 0 ? View.GONE : View.VISIBLE);
                    showSimilarArtists(similarArtists);
                }

                // Posted so the measurement runs after layout, when the list has a real height.
                infoList.post(new Runnable() {

                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = footerSpacer.getLayoutParams();
                        params.height = computeFooterHeight();
                        footerSpacer.requestLayout();
                    }
                });
            }

            @Override
            public void onLoadError(Throwable throwable) {

                if (infoList.getRealAdapter().isEmpty()) {
                    infoList.showEmptyResourceWithState(R.string.loadFailClick, true);
                }
            }
        });

        concertInfoView = (ViewGroup) inflater.inflate(R.layout.artist_concert_info, null);
        concertItemContainer = concertInfoView.findViewById(R.id.itemContainer);
        // The concert item stays hidden until showConcertInfo receives a concert.
        concertItemContainer.setVisibility(View.GONE);
        infoList.addHeaderView(concertInfoView);
        
        infoAdapter = new ArtistAdapter2(getActivity());
        similarArtistsView = (ViewGroup) inflater.inflate(R.layout.artist_page_similarartist, null);
        similarArtistsLayout = (LinearLayout) similarArtistsView.findViewById(R.id.similarArtistViewContainerInner);
        similarArtistScroll = (HorizontalScrollView) similarArtistsView.findViewById(R.id.similarArtistView);
        similarArtistAdapter = new SimilarArtistAdapter(getActivity());

        // The first child of the similar-artist layout serves as its title and starts hidden.
        similarArtistTitle = (ViewGroup) similarArtistsView.getChildAt(0);
        similarArtistTitle.setVisibility(View.GONE);

        infoList.addEmptyToast();
        // The similar-artist footer is added before the spacer, which keeps the spacer last.
        infoList.addFooterView(similarArtistsView);
        bindEmptyToast(infoList.getEmptyToast());
        footerSpacer = new View(getActivity());
        // The original comment says the spacer swallows touch events in the blank bottom area;
        // setClickable makes it consume taps there.
        footerSpacer.setClickable(true); //把底部空白的touch事件吞了
        // Starts as tall as the screen until computeFooterHeight has real content to measure.
        footerSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
        infoList.addFooterView(footerSpacer);

        infoList.setAdapter(infoAdapter);

        return view;
    }

    private void showSimilarArtists(List<Artist> artists) {
        // Scroll position is reset and old views are dropped before the row is rebuilt from the
        // new list.
        similarArtistScroll.scrollTo(0, 0);
        similarArtistsLayout.removeAllViews();
        similarArtistAdapter.replaceAll(artists);
        for (int i = 0; i < artists.size(); i++) {
            // Passes no view to recycle, so every item view is inflated fresh.
            similarArtistsLayout.addView(similarArtistAdapter.getView(i, null, null));
        }
    }

    /**
     * Returns the spacer height that fills the list below the content. Example: with a list height
     * of 1800, content of 1200 and getTabStripHeight() returning 200, it returns 1800 − 1200 − 200 = 400.
     * It returns 0 when the content is taller, or on any exception.
     */
    private int computeFooterHeight() {
        int spacerLength = 0;
        try {
            int adapterHeight = 0;
            if (infoList.getRealAdapter() != null && infoList.getRealAdapter().getCount() > 0) {
                for (int i = 0; i < infoList.getRealAdapter().getCount(); i++) {
                    // Each row is inflated and measured without bounds to get its natural height;
                    // an empty adapter uses the empty toast's current height instead.
                    View view = infoList.getRealAdapter().getView(i, null, infoList);
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    adapterHeight += view.getMeasuredHeight();
                }
            } else {
                adapterHeight = infoList.getEmptyToast().getHeight();
            }

            similarArtistsView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            concertInfoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Adds the mini player stub and the similar-artist footer to the rows, then the
            // concert header on top.
            int totalHeight = adapterHeight + infoList.getMiniPlayerBarStubHeight() + similarArtistsView.getMeasuredHeight();
            int totalHeightWithConcert = concertInfoView.getMeasuredHeight() + totalHeight;
            int listHeight = infoList.getHeight();
            spacerLength = totalHeightWithConcert >= listHeight - ((ArtistActivity) getActivity()).getTabStripHeight() ? 0 : listHeight - totalHeightWithConcert
                    - ((ArtistActivity) getActivity()).getTabStripHeight();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return spacerLength;
    }
    
    /**
     * Last non-null concert shown; the empty-page check reads its more-count.
     */
    private ConcertInfo concertInfo;

    /**
     * A null info hides the concert item and the "more" row; fromId goes into logs and into the
     * concert list launch.
     */
    public void showConcertInfo(final ConcertInfo info, final long fromId) {
        currentConcert = info;
        if (info == null) {
            concertItemContainer.setVisibility(View.GONE);
            if (moreConcertContainer != null) {
                moreConcertContainer.setVisibility(View.GONE);
            }
        } else {
            concertItemContainer.setVisibility(View.VISIBLE);
            FrescoImageHelper.setImage((NeteaseMusicSimpleDraweeView) concertInfoView.findViewById(R.id.concertCover), info.getCover());
            TextView concertName = (TextView) concertItemContainer.findViewById(R.id.concertName);
            concertName.setText(PlaybackDialogs.buildImageTextSpan(getActivity(), getResources().getString(R.string.concert), info.getName(), 9, null));
            TextView concertDate = (TextView) concertItemContainer.findViewById(R.id.concertDate);
            concertDate.setText(info.getFormatTime());
            this.concertInfo = info;
            int moreCount = info.getMoreCount();
            // The "more" row appears only when more than one concert exists, for example a count
            // of 3 gives a row reading three more concerts.
            if (moreCount > 1) {
                if (moreConcertContainer == null) {
                    moreConcertContainer = (ViewGroup) ((ViewStub) concertInfoView.findViewById(R.id.moreConcertInfoContainer)).inflate();
                }
                moreConcertContainer.setVisibility(View.VISIBLE);
                TextView moreDescription = (TextView) moreConcertContainer.findViewById(R.id.moreDescription);
                Drawable right = ThemeUtils.getTintedDrawable(R.drawable.vd_list_rank_icn_arr, ThemeUtils.getColorWithAlpha(R.color.theme_color_c6_999, 255));
                moreDescription.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                moreConcertContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("i1171");
                        ConcertInfoListActivity.start(getActivity(), fromId);
                    }
                });
                moreDescription.setText(getString(R.string.moreConcertInfo, moreCount));
                // Background is picked on each call from the current night-mode setting.
                moreConcertContainer.setBackgroundDrawable(getResources()
                        .getDrawable(isNightMode() ? R.drawable.list_selector_night : R.drawable.list_selector));
            } else if (moreConcertContainer != null) {
                moreConcertContainer.setVisibility(View.GONE);
            }
            // The whole header opens the concert page; the listener is replaced on each call so it
            // captures the latest info.
            concertInfoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("i117");
                    LogWriter.logWithArgs("click", new Object[] { "type", "concert", "page", "artistinfo", "id", "" + info.getId(), "sourceid", "" + fromId });
                    EmbedBrowserActivity.startWithShareTarget(getActivity(), info.getUrl());
                }
            });

        }
    }

    public void reportConcertImpression() {
        if (currentConcert != null) {
            // Logged only when a concert is shown, using the current artistId as the source.
            LogWriter.logWithArgs("concertimpress", new Object[] { "id", "" + currentConcert.getId(), "page", "artist", "sourceid", "" + artistId });
        }
    }

    @Override
    protected void loadData(Bundle args) {
        artistId = ((ArtistActivity) getActivity()).getArtistId();
        infoList.loadData();

        // A second spacer sizing 500 ms after loading starts, separate from the one posted in
        // onDataLoaded.
        footerSpacer.postDelayed(new Runnable() {
            public void run() {
                footerSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, computeFooterHeight()));
            }
        }, 500);
    }

    @Override
    protected boolean shouldReload(Bundle save) {
        // The same artist keeps its loaded page; a different artist clears state first and then
        // reloads.
        if (artistId == ((ArtistActivity) getActivity()).getArtistId()) {
            return false;
        } else {
            resetState();
            return true;
        }
    }

    @Override
    public void reset() {
        resetState();
    }

    @Override
    public void resetState() {
        // Clears the list and similar artists and restores the screen-high spacer; concert views
        // are left as they are.
        similarArtists = null;
        similarArtistTitle.setVisibility(View.GONE);
        infoList.clearData();
        footerSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
    }

    class SimilarArtistAdapter extends BaseListAdapter<Artist> {

        public SimilarArtistAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {

            Artist artist = getItem(position);

            // Returns 0 when no artist exists at that position.
            return artist != null ? artist.getId() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            SimilarArtistHolder holder = null;

            // Reuses the holder stored in a recycled view's tag; otherwise it inflates a view and
            // tags it with a new holder.
            if (convertView != null && convertView.getTag() != null) {
                holder = (SimilarArtistHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.similarartist_item, null);
                holder = new SimilarArtistHolder(convertView);
                convertView.setTag(holder);
            }

            holder.bind(position);

            return convertView;
        }

        private class SimilarArtistHolder {

            private View itemView;

            private CustomThemeTextView nameView;
            private NeteaseMusicSimpleDraweeView imageView;

            private int horizontalPadding;

            public SimilarArtistHolder(View view) {
                itemView = view;

                nameView = (CustomThemeTextView) view.findViewById(R.id.artistName);
                imageView = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.artistImage);

                horizontalPadding = SimilarArtistAdapter.this.context.getResources().getDimensionPixelSize(R.dimen.padding10Dp);
            }

            public void bind(int position) {

                final Artist artist = SimilarArtistAdapter.this.getItem(position);

                // The first item's left padding is horizontalPadding and the others get 15dp; only
                // the last item gets right padding. With 3 items the paddings are (h,0), (15dp,0),
                // (15dp,h); a single item gets (h,h).
                itemView.setPadding(position == 0 ? horizontalPadding : NeteaseMusicUtils.dpToPx(15f), 0,
                        (position == SimilarArtistAdapter.this.getCount() - 1 ? horizontalPadding : 0), 0);
                nameView.setText(artist.getName());
                FrescoImageHelper.setImage(imageView, ImageUrlUtils.getResizedUrl(artist.getImageUrl(), NeteaseMusicUtils.dpToPx(83f), NeteaseMusicUtils.dpToPx(83f)));

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogWriter.logEvent("i142");
                        // Tapping an item opens the artist page for that similar artist.
                        ArtistActivity.start(SimilarArtistAdapter.this.context, artist.getId());
                    }
                });
            }

        }

    }
}
