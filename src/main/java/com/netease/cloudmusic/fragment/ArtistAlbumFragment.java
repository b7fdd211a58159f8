/*
 * Shows an artist's albums as a paged list, with a header sort button that switches between three
 * fetch modes. Modes 0 and 1 call fetchAlbums with a boolean flag of false or true. The other mode
 * fetches sectioned albums and flattens them into one list, with null entries standing for section
 * headers. initHeader builds a spacer header, the sort button and a tall spacer footer, and
 * initData installs the adapter and the loader whose fetchList reads sortType. Picking a new sort
 * swaps the adapter, resets the list and reloads. computeFooterHeight later shrinks the footer so
 * the content plus footer reaches the list height minus the tab strip height.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.adapter.AlbumAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArtistAlbumFragment extends PagerListViewFragment<Album> implements ArtistActivity.BackStackListener {


    /**
     * Set from the activity in loadData, which fetchList sends to the service; shouldReload
     * compares it with the activity's current artist.
     */
    private long artistId;
    /**
     * Header row kept hidden until the first page comes back non-empty; its fixed 40dp height sets
     * the popup offset and is counted in computeFooterHeight.
     */
    private DividerTextView sortButton;
    private String[] sortTypes;
    /**
     * Value 2 is the sectioned mode, which needs listAdapter to be a SectionAlbumAdapter because
     * fetchList casts it.
     */
    private int sortType; //index into sortTypes
    /**
     * Created on first use by toggleShade and then reused.
     */
    private View shadeView;
    /**
     * Spacer footer that starts at screen height and is resized by computeFooterHeight.
     */
    private View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded before super.onCreateView runs, since initHeader labels the sort button with
        // sortTypes[sortType].
        sortTypes = getResources().getStringArray(R.array.albumSortType);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initHeader(LayoutInflater inflater) {
        // A blank view of getMinHeaderHeight() pixels as the first header, so list rows start
        // below the activity's header area.
        LinearLayout ll=new LinearLayout(getActivity());
        View view = new View(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((ArtistActivity) getActivity()).getMinHeaderHeight()));
        ll.addView(view);
        listView.addHeaderView(ll);

        // One adapter serves every popup, and its getView reads sortType live to place the check
        // mark.
        final SortTypeAdapter adapter = new SortTypeAdapter();
        sortButton = new DividerTextView(getActivity());
        sortButton.setText(sortTypes[sortType]);
        sortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_icn_arrow, 0);
        sortButton.setBackgroundDrawableOriginal(getResources().getDrawable(isNightMode() ? R.drawable.list_selector_nopadding_night : R.drawable.list_selector_nopadding));
        sortButton.setPadding(NeteaseMusicUtils.dipToPx(10), 0, NeteaseMusicUtils.dipToPx(16), 0);
        sortButton.setGravity(Gravity.CENTER_VERTICAL);
        sortButton.setTextColorOriginal(0xff666666);
        sortButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Made visible in onDataLoaded once a first page holds at least one album.
        sortButton.setVisibility(View.GONE);
        listView.addHeaderView(sortButton);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logEvent("i1121");
                // A fresh popup on each click, anchored to the sort button and modal, so a tap
                // outside dismisses it.
                final ListPopupWindow window = new ListPopupWindow(getActivity());
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setAdapter(adapter);
                window.setAnchorView(sortButton);
                window.setModal(true);
                window.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
                window.setSelection(sortType);
                // Moves the popup up by the button's own height, so it opens over the button
                // rather than below it.
                window.setVerticalOffset(-sortButton.getDefaultHeight());
                window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Positions 0 and 1 each log their own event, and every higher position
                        // shares the default one.
                        switch (position) {
                            case 0:
                                LogWriter.logEvent("i11211");
                                break;
                            case 1:
                                LogWriter.logEvent("i11212");
                                break;
                            default:
                                LogWriter.logEvent("i11213");
                                break;
                        }
                        // The label is set even when the same type is picked again; the list
                        // reloads only when the type changes.
                        sortButton.setText(adapter.getItem(position).toString());
                        window.dismiss();
                        if (sortType != position) {
                            sortType = position;


                            // Only mode 2 stores section titles in the adapter, so it alone gets
                            // SectionAlbumAdapter; a fresh adapter also drops titles from the
                            // previous sectioned load.
                            if (sortType == 2) {
                                listView.setAdapter(listAdapter = new SectionAlbumAdapter(getActivity()));
                            } else {
                                listView.setAdapter(listAdapter = new AlbumAdapter(getActivity()));
                            }

                            // Paging state is cleared before loadData, so the first fetch in the
                            // new mode starts from the beginning.
                            resetList();
                            listView.loadData();

                            // Footer goes back to screen height so the list can still scroll to
                            // the pinned row until the first-load callback recomputes it.
                            footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
                            int headerHeight= ((ArtistActivity) getActivity()).getHeaderHeight();
                            // Realigns only when the header height exceeds getTabStripHeight() or the
                            // list is already at the top. setSelectionFromTop(1, ...) pins the
                            // sort button, header position 1, just below the header.
                            if (headerHeight>(((ArtistActivity)getActivity()).getTabStripHeight())||listView.getFirstVisiblePosition() == 0) {
                                listView.setSelectionFromTop(1,headerHeight);
                            }
                        }
                    }
                });
                // Runs however the popup closes, by item pick or by an outside tap, so the shade
                // is always removed.
                window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        toggleShade(false);
                    }
                });
                window.show();
                toggleShade(true);
            }
        });

        onRefreshRequested(true);
        // Starts as tall as the screen; loadData's delayed task and the first-load callback later
        // resize it.
        footerView = new View(getActivity());
        footerView.setClickable(true);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
        listView.addFooterView(footerView);
        listView.addLoadingFooter();
    }

    @Override
    public int getListType() {
        return 10;
    }

    @Override

    public void initData() {
        // The plain AlbumAdapter matches the default sortType of 0.
        listView.setAdapter(listAdapter = new AlbumAdapter(getActivity()));
        listView.setDataLoader(loadListener = new PagerListView.DataLoader<Album>() {
            @Override
            public void onDataLoaded(PagerListView<Album> listView, List<Album> resultList) {
                // Passes the more-pages flag and the first-load flag to the base class before the
                // footer and sort button are handled.
                ArtistAlbumFragment.this.onDataLoaded(listStatus.hasMore.isHasMore(), listView.isFirstLoad());
                if (ArtistAlbumFragment.this.listView.isFirstLoad()) {
                    //这里在主线程中去设置footerView的大小
                    ArtistAlbumFragment.this.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            footerView.getLayoutParams().height = computeFooterHeight();
                            footerView.requestLayout();
                        }
                    });

                    if (resultList.size() > 0) {
                        sortButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public List<Album> fetchList() {
                List<Album> list = null;
                // Modes 0 and 1 page by limit and offset, and hasMore is passed in for the service
                // to fill.
                if (sortType == 0) {
                    list = ApiClient.getService().fetchAlbums(artistId, listStatus.limit, listStatus.offset, listStatus.hasMore, false);
                } else if (sortType == 1) {
                    list = ApiClient.getService().fetchAlbums(artistId, listStatus.limit, listStatus.offset, listStatus.hasMore, true);
                } else {
                    // The sectioned call pages with the int and long values kept in hasMore
                    // instead of offset.
                    List<Pair<String, List<Album>>> pairs = ApiClient.getService().fetchSectionedAlbums(artistId, listStatus.limit, listStatus.hasMore.getIntValue(), listStatus.hasMore.getLongValue(), listStatus.hasMore);
                    list = new ArrayList<Album>();
                    // Flattens sections: each new title gets a null placeholder, and its adapter
                    // index is the current count plus its place in this batch. For example, with
                    // 20 items already loaded, a new title maps to 20; after it come 5 albums, so
                    // the next new title maps to 26.
                    SectionAlbumAdapter adapter = (SectionAlbumAdapter) listAdapter;
                    for (Pair<String, List<Album>> pair : pairs) {
                        // A title already registered, such as a section that continues from the
                        // previous page, gets no second header.
                        if (!adapter.hasSectionTitle(pair.first)) {
                            int offset = adapter.getCount();
                            adapter.addSectionTitle(list.size() + offset, pair.first);
                            list.add(null);
                        }
                        list.addAll(pair.second);
                    }
                }

                return list;
            }


            @Override
            public void onLoadError(Throwable error) {
                // Load errors go to the fragment's own onLoadError handler.
                ArtistAlbumFragment.this.onLoadError(error);
            }
        });
    }

    /**
     * 获取fragment底部的空高度
     */
    private int computeFooterHeight() {
        // With an empty adapter, the content height starts as the height of the empty-state toast.
        int listHeight = 0;
        try {
            listHeight = listView.getEmptyToast().getHeight();

            if (listAdapter.getCount() > 0) {
                if (listAdapter instanceof SectionAlbumAdapter) {
                    // Null items are section headers, counted at sectionHeightForProfile. Every
                    // album row is assumed to match one sample row. Position 1 is sampled because
                    // a sectioned list begins with a header at position 0. For example, 3 sections
                    // in 27 items give 3 × section height + 24 × row height.
                    int sectionCount = 0;
                    for (Album album : listAdapter.getItems()) {
                        if (album == null) {
                            sectionCount++;
                        }
                    }
                    View view = listAdapter.getView(1, null, listView);
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    view.measure(widthSpec, heightSpec);
                    listHeight = sectionCount * getResources().getDimensionPixelSize(R.dimen.sectionHeightForProfile) + (listAdapter.getCount() - sectionCount) * view.getMeasuredHeight();
                } else {
                    // Flat lists measure row 0 and multiply: 10 rows of 150px give 1500px.
                    View view = listAdapter.getView(0, null, listView);
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    view.measure(widthSpec, heightSpec);
                    listHeight = listAdapter.getCount() * view.getMeasuredHeight();
                }
            }
            // Also counts the mini-player bar stub height reported by the list.
            listHeight += listView.getMiniPlayerBarStubHeight();
            // The loading footer's height is added only when its top padding is zero or more.
            if (listView.getLoadingFooter().getPaddingTop() >= 0) {
                listHeight += listView.getLoadingFooter().getHeight();
            }
            // The sort button is counted at its fixed default height, whether it is visible or
            // not.
            listHeight += sortButton.getDefaultHeight();
            int parentHeight = listView.getHeight();

            // Content that already fills the list minus the tab strip needs no spacer.
            if (listHeight >= (parentHeight - ((ArtistActivity) getActivity()).getTabStripHeight() )) {
                return 0;
            }

            // e.g. parent 1800, rows 900, getTabStripHeight() 200 gives a footer of 700.
            return parentHeight - listHeight - ((ArtistActivity) getActivity()).getTabStripHeight();
        } catch (Throwable e) {
            // Any failure while measuring falls through to a footer height of 0.
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Adapter whose items include null placeholders drawn as section headers (view type 0) between
     * album rows (view type 1). Header titles are looked up by absolute adapter position.
     */
    class SectionAlbumAdapter extends AlbumAdapter {
        /**
         * Keys are adapter positions registered by fetchList and never removed; a new adapter
         * instance is how they are cleared.
         */
        private HashMap<Integer, String> sectionTitles = new HashMap<Integer, String>();

        public SectionAlbumAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                SectionHeaderHolder holder;
                // A recycled view is reused only if its tag is a SectionHeaderHolder, since album
                // rows carry other tags.
                if (convertView != null && convertView.getTag() instanceof SectionHeaderHolder) {
                    holder = (SectionHeaderHolder) convertView.getTag();
                } else {
                    holder = new SectionHeaderHolder(LayoutInflater.from(context).inflate(R.layout.list_section_both, null));
                    convertView = holder.getRootView();
                    // This replaces the sectionHeight params set in the holder constructor, so
                    // headers use sectionHeightForProfile, the same dimension computeFooterHeight
                    // counts.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sectionHeightForProfile)));
                    convertView.setTag(holder);
                }
                holder.bindSection(position);
            } else {
                convertView = super.getView(position, convertView, parent);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) == null ? 0 : 1;
        }

        public void addSectionTitle(int index, String title) {
            sectionTitles.put(index, title);
        }

        public boolean hasSectionTitle(String title) {
            // Matches by value across all positions, so two sections with the same title share one
            // header.
            return sectionTitles.containsValue(title);
        }

        private class SectionHeaderHolder {
            private View rootView;
            private TextView leftText;
            private TextView rightText;

            public SectionHeaderHolder(View rootView) {
                this.rootView = rootView;
                leftText = (TextView) rootView.findViewById(R.id.leftText);
                rightText = (TextView) rootView.findViewById(R.id.rightText);
                rootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.sectionHeight)));
                rootView.setFocusable(true);
            }

            public void setRightText(String text) {
                // A null text hides the right-hand label entirely instead of showing it empty.
                if (text == null) {
                    rightText.setVisibility(View.GONE);
                } else {
                    rightText.setVisibility(View.VISIBLE);
                    rightText.setText(text);
                }
            }

            public void bindSection(int position) {
                // The header's data comes from a title-keyed map stored in hasMore's object: first
                // is an optional count, second is optional right-side text. Title "A" with count 4
                // shows "A(4)"; a null count shows just "A".
                String title = sectionTitles.get(position);
                @SuppressWarnings("unchecked")
                Pair<Integer, String> pair = ((HashMap<String, Pair<Integer, String>>) listStatus.hasMore.getObject()).get(title);
                Integer count = pair.first;
                String suffix = "";
                if (count != null) {
                    suffix = "(" + count + ")";
                }
                leftText.setText(title + suffix);
                // Cleared first so a recycled holder does not keep the previous section's right
                // text.
                rightText.setText(null);
                if (StringUtils.isNotBlank(pair.second)) {
                    setRightText(pair.second);
                }
            }

            public View getRootView() {
                return rootView;
            }
        }
    }

    /**
     * One row per sortTypes entry. Each getView call builds a new view, so convertView is ignored.
     */
    class SortTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sortTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return sortTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DividerTextView sortType = new DividerTextView(getActivity());
            if (position == 0) {
                // Only the first row draws the divider line along its top edge.
                sortType.setShowDivider(true);
            }
            sortType.setText((String) getItem(position));
            // The check icon goes on the row whose id, which is its position, equals the current
            // sortType.
            sortType.setCompoundDrawablesWithIntrinsicBounds(0, 0, ArtistAlbumFragment.this.sortType == getItemId(position) ? R.drawable.lay_icn_check : 0, 0);
            sortType.setBackgroundDrawableOriginal(getResources().getDrawable(isNightMode() ? R.drawable.list_selector_white_night : R.drawable.list_selector_white));
            sortType.setPadding(NeteaseMusicUtils.dipToPx(10), 0, NeteaseMusicUtils.dipToPx(10), 0);
            sortType.setGravity(Gravity.CENTER_VERTICAL);
            sortType.setTextColorOriginal(0xff666666);
            sortType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            return sortType;
        }
    }

    @Override
    protected void loadData(Bundle bundle) {
        // artistId must be set before loadData, because fetchList reads it.
        artistId = ((ArtistActivity) getActivity()).getArtistId();
        listView.loadData();

        // A second footer resize, 500ms later, that does not depend on the first-load callback
        // firing.
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, computeFooterHeight()));
            }
        },500);



    }

    @Override
    protected boolean shouldReload(Bundle bundle) {
        // The list is kept when the artist is unchanged; for a new artist, state is reset before
        // reporting that a reload is needed.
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
        super.resetList();
        // Same as after a sort change: full screen height until the next measurement.
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
        // Falls back to the default sort, and the button text is only touched when the type
        // actually changes.
        if (sortType != 0) {
            sortType = 0;
            sortButton.setText(sortTypes[sortType]);
        }
    }

    private void toggleShade(boolean show) {
        // Created once and inserted at index 1 of artistContainer, filling it, and later only
        // shown or hidden.
        if (null == shadeView) {
            shadeView = new View(getActivity());
            shadeView.setBackgroundColor(getResources().getColor(getThemeManager().isNightTheme() ? R.color.allMVShadeViewBackgrandNightColor : R.color.allMVShadeViewBackgrandColor));
            ((ViewGroup) getActivity().findViewById(R.id.artistContainer)).addView(shadeView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        shadeView.startAnimation(HeightAnimations.loadAnimation(getActivity(), show ? android.R.anim.fade_in : android.R.anim.fade_out));
        shadeView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    /**
     * Text row that always measures as screen width by 40dp, ignoring the given specs, and can
     * draw a top divider.
     */
    class DividerTextView extends CustomThemeTextView {
        private boolean showDivider;
        private Paint dividerPaint;
        private final int defaultHeight = NeteaseMusicUtils.dipToPx(40);

        public DividerTextView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(AppConstants.screenWidth, defaultHeight);
        }

        public void setShowDivider(boolean show) {
            this.showDivider = show;
            if (show) {
                dividerPaint = new Paint();
                // Translucent divider color chosen by night or day theme when the divider is
                // turned on.
                dividerPaint.setColor(ArtistAlbumFragment.this.getThemeManager().isNightTheme() ? 0x0cffffff : 0x19000000);
            } else {
                dividerPaint = null;
            }
        }

        public int getDefaultHeight() {
            return defaultHeight;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (showDivider) {
                // dividerPaint exists only after setShowDivider(true), which is also the only way
                // showDivider becomes true.
                canvas.drawLine(0, 0, getMeasuredWidth(), getResources().getDimensionPixelSize(R.dimen.listDividerHeight), dividerPaint);
            }
        }
    }
}
