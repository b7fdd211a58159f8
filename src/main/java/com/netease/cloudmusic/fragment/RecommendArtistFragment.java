/*
 * Shows a list of recommended artists, built in code, in one of two layouts chosen by the "empty"
 * fragment argument. In the checkbox layout every loaded artist starts ticked, the set of ticked
 * ids drives a count label and a bulk subscribe button, and a second button submits all listed
 * artists at once through BatchCollectTask; success of either replaces the container with
 * MyArtistFragment. In the other layout each row has its own collect button, and a local broadcast
 * receiver keeps each row's subscribed state in step with collect events. onCreateView builds the
 * views and starts a NovaLoader that fetches the list from ApiClient, the inner adapter binds rows
 * from it, and onDestroyView undoes the receiver registration and the mini bar unlock made during
 * creation.
 */
package com.netease.cloudmusic.fragment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.MiniPlayerBaseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.GenericArtist;
import com.netease.cloudmusic.task.ArtistSubscribeTask;
import com.netease.cloudmusic.task.CollectTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.ui.DrawableCenterTextView;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.SelectorDrawables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xjy.android.nova.widget.NovaRecyclerView;

/**
 * Fragment whose whole view tree is created programmatically; only each row is inflated, from
 * recommend_artist_item.
 */
public class RecommendArtistFragment extends TrackedFragment {

    private ThemeResourceManager theme;
    private boolean nightMode;
    private int titleColor;
    private int lineColor;
    /**
     * Holds the host cast in onCreateView, so the host must be a MiniPlayerBaseActivity or that
     * cast throws ClassCastException.
     */
    private MiniPlayerBaseActivity activity;
    /**
     * Exists only in the checkbox layout; its text is rewritten with the current selection count
     * whenever the selection changes or a load finishes.
     */
    private TextView collectAllView;
    /**
     * Read once from the arguments in onCreateView; the adapter, the loader and every click
     * handler branch on it, so it must be set before the recycler loads.
     */
    private boolean emptyMode;
    /**
     * Created only in the checkbox layout and null otherwise; every access is reached only when
     * emptyMode is true.
     */
    private HashSet<Long> selectedIds;
    private ArtistAdapter adapter;
    /**
     * Assigned only in the list layout, so onDestroyView uses its non-null state to know whether
     * to unregister.
     */
    private BroadcastReceiver collectReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MiniPlayerBaseActivity) getActivity();
        activity.setTitle(R.string.youMayLike);

        // handle theme
        theme = ThemeResourceManager.getInstance();
        nightMode = theme.isNightMode();
        // Shared by the header title, both bottom buttons, the per-row collect label and every
        // row's name text.
        titleColor = nightMode ? theme.getNightColor(0xFF333333) : 0xFF333333;
        // Translucent color reused for the header rule, the button separator and each row divider.
        lineColor = nightMode ? 0x0dffffff : 0x19000000;

        final NovaRecyclerView recycler = new NovaRecyclerView(activity);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new NovaRecyclerView.NovaItemDecoration());
        adapter = new ArtistAdapter();
        recycler.setAdapter(adapter);

        View ret;
        // getArguments() must not be null here; a bundle without the "empty" key gives false and
        // so the list layout.
        emptyMode = getArguments().getBoolean("empty");
        if (emptyMode) {
            RelativeLayout emptyContainer = new RelativeLayout(activity);
            ret = emptyContainer;

            TextView title = new TextView(activity);
            // Ids let RelativeLayout rules chain the header: desc sits BELOW the title, the rule
            // BELOW desc, and the recycler BELOW the rule.
            title.setId(android.support.design.R.id.title);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(titleColor);
            title.setTextSize(22);
            title.setText(R.string.youMayLike);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            titleParams.topMargin = NeteaseMusicUtils.dpToPx(21);
            emptyContainer.addView(title, titleParams);

            TextView desc = new TextView(activity);
            desc.setId(R.id.desc);
            desc.setGravity(Gravity.CENTER);
            desc.setTextColor(nightMode ? theme.getNightColor(0xff999999) : 0xff999999);
            desc.setTextSize(12);
            desc.setText(R.string.collectArtistDesc);
            RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            descParams.topMargin = NeteaseMusicUtils.dpToPx(5);
            descParams.addRule(RelativeLayout.BELOW, android.support.design.R.id.title);
            emptyContainer.addView(desc, descParams);

            View topLine = new View(activity);
            topLine.setId(R.id.line);
            topLine.setBackgroundColor(lineColor);
            // Height 2 is raw pixels, not dp, unlike the margins around it.
            RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(MATCH_PARENT, 2);
            topLineParams.topMargin = NeteaseMusicUtils.dpToPx(22);
            topLineParams.addRule(RelativeLayout.BELOW, R.id.desc);
            emptyContainer.addView(topLine, topLineParams);

            RelativeLayout actionBar = new RelativeLayout(activity);
            actionBar.setId(R.id.action);
            actionBar.setBackgroundColor(nightMode ? theme.getNightColor(0xffffffff) : 0xffffffff);
            int barHeight = NeteaseMusicUtils.dpToPx(50);
            RelativeLayout.LayoutParams actionBarParams = new RelativeLayout.LayoutParams(MATCH_PARENT, barHeight);
            // The action bar is pinned to the bottom and the recycler is later placed ABOVE it, so
            // the list never scrolls under the buttons.
            actionBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            emptyContainer.addView(actionBar, actionBarParams);

            View buttonSeperator = new View(activity);
            buttonSeperator.setId(R.id.line);
            buttonSeperator.setBackgroundColor(lineColor);
            RelativeLayout.LayoutParams seperatorParams = new RelativeLayout.LayoutParams(1, NeteaseMusicUtils.dpToPx(20));
            // The separator is centered and the two buttons are laid LEFT_OF and RIGHT_OF it,
            // splitting the bar into two halves.
            seperatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            actionBar.addView(buttonSeperator, seperatorParams);

            int buttonBg = nightMode ? R.drawable.list_selector_white_night : R.drawable.list_selector_white;
            collectAllView = new DrawableCenterTextView(activity);
            collectAllView.setBackgroundResource(buttonBg);
            collectAllView.setTextColor(titleColor);
            collectAllView.setTextSize(13);
            collectAllView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btmlay_icn_fav, 0, 0, 0);
            collectAllView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(14));
            collectAllView.setGravity(Gravity.CENTER_VERTICAL);
            collectAllView.setText(R.string.collectAll);
            RelativeLayout.LayoutParams collectAllParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            collectAllParams.addRule(RelativeLayout.LEFT_OF, R.id.line);
            actionBar.addView(collectAllView, collectAllParams);

            TextView notInterest = new DrawableCenterTextView(activity);
            notInterest.setBackgroundResource(buttonBg);
            notInterest.setTextColor(titleColor);
            notInterest.setTextSize(13);
            notInterest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btmlay_icn_not_interest, 0, 0, 0);
            notInterest.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(14));
            notInterest.setGravity(Gravity.CENTER_VERTICAL);
            notInterest.setText(R.string.notInterest);
            RelativeLayout.LayoutParams notInterestParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            notInterestParams.addRule(RelativeLayout.RIGHT_OF, R.id.line);
            actionBar.addView(notInterest, notInterestParams);

            if (nightMode) {
                // mutate() gives these icons their own drawable state, so the night tint does not
                // spread to other views using the same resource.
                collectAllView.getCompoundDrawables()[0].mutate().setColorFilter(0xff303134, PorterDuff.Mode.SRC_ATOP);
                notInterest.getCompoundDrawables()[0].mutate().setColorFilter(0xff303134, PorterDuff.Mode.SRC_ATOP);
            }

            // Must exist before recycler.load() below, because loadSubscribedArtists fills it on
            // the loader's background thread.
            selectedIds = new HashSet<>();
            collectAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing ticked only a toast is shown; the logging after this branch
                    // still runs either way.
                    if (selectedIds.size() == 0) {
                        PlaybackDialogs.showToastResId(R.string.noArtistSelected);
                    } else {
                        new ArtistSubscribeTask(activity, selectedIds, new CollectTask.CollectCallback() {
                            @Override
                            public void onResult(int result) {
                                // Any positive result swaps in MyArtistFragment with no arguments;
                                // zero or negative leaves this screen as it is.
                                if (result > 0) {
                                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(activity, MyArtistFragment.class.getName())).commit();
                                }
                            }
                        }).execute();
                    }
                    LogWriter.logEvent("d11c3");
                    // Logs one recommendclick per row with its position, for all rows in the
                    // adapter and not just the ticked ones.
                    List<GenericArtist> list = adapter.getItems();
                    int length = list.size();
                    for (int i = 0; i < length; i++) {
                        GenericArtist artist = list.get(i);
                        LogWriter.logWithArgs("recommendclick", new Object[]{"scene", "user-artist", "id", artist.getId(), "alg", artist.getAlg(), "position", i});
                    }
                }

            });
            notInterest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<GenericArtist> list = adapter.getItems();
                    // Runs only when the list has items, and sends every listed artist rather than
                    // the ticked selection.
                    if (list.size() > 0) {
                        new BatchCollectTask(activity, list).execute();
                    }
                    LogWriter.logEvent("d11c4");
                }
            });

            RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            recyclerParams.addRule(RelativeLayout.BELOW, R.id.line);
            recyclerParams.addRule(RelativeLayout.ABOVE, R.id.action);
            emptyContainer.addView(recycler, recyclerParams);
            // Placeholder height equals the 50dp bar height.
            recycler.setPlaceholderHeight(barHeight);

            // The mini bar is unlocked while this layout is shown; onDestroyView locks it again.
            activity.setMiniBarLock(false);
            // Records that this layout has been shown; commit() writes synchronously.
            AppPreferences.getPreferences().edit().putBoolean("batchCollectRecommedArtistsHasAppeared", true).commit();
        } else {
            // List layout: no header or buttons, the recycler itself is the returned view.
            recycler.setPlaceholderHeight(theme.getDimensionPixelSize(R.dimen.listPlaceHoldItemHeight));
            ret = recycler;
            // handle theme
            recycler.setBackgroundColor(nightMode ? 0xff111214 : 0xfff2f4f5);

            // listen to subscribe event
            collectReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Only intents whose "type" extra equals 60 are handled; a missing extra
                    // defaults to Integer.MIN_VALUE and so never matches.
                    if (intent.getIntExtra("type", Integer.MIN_VALUE) == 60) {
                        GenericArtist changed = (GenericArtist) intent.getSerializableExtra("object");
                        List<GenericArtist> artists = adapter.getItems();
                        int count = artists.size();
                        int position;
                        // Linear search by id that stops at the first match; if the loop ends with
                        // position equal to count the id was not listed and no row is refreshed.
                        for (position = 0; position < count; position++) {
                            GenericArtist artist = artists.get(position);
                            if (artist.getId() == changed.getId()) {
                                artist.setSubscribed(changed.isSubscribed());
                                break;
                            }
                        }
                        if (position < count) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                }
            };
            // Registered with LocalBroadcastManager, so only in-process broadcasts with this
            // action arrive; it is unregistered in onDestroyView.
            LocalBroadcastManager.getInstance(activity).registerReceiver(collectReceiver, new IntentFilter("com.netease.cloudmusic.action.COLLECT"));
        }

        // init loader
        recycler.setLoader(new org.xjy.android.nova.loader.NovaLoader<List<GenericArtist>>(activity) {

            @Override
            public List<GenericArtist> loadInBackground() {
                // Called off the main thread by the loader; results reach onItemsLoaded or
                // onLoadFailed.
                return loadSubscribedArtists();
            }

            @Override
            public void onItemsLoaded(List<GenericArtist> result) {
                // An empty result shows a grey "no result" message with no retry listener, unlike
                // the failure path below.
                if (result.size() == 0) {
                    SpannableString msg = new SpannableString(activity.getString(R.string.noResult));
                    msg.setSpan(new ForegroundColorSpan(nightMode ? theme.getNightColor(0xff666666) : 0xff666666), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    recycler.showEmptyView(msg, null);
                }

                // The getActivity() check skips the update if the fragment was detached before
                // loading ended; otherwise, for example, 8 loaded artists give a label count of 8
                // since all start ticked.
                if (emptyMode && getActivity() != null) {
                    collectAllView.setText(getString(R.string.collectArtistWithCount, selectedIds.size()));
                }

            }

            @Override
            public void onLoadFailed(Throwable exception) {
                // The retry listener simply calls load() again, rerunning loadInBackground.
                recycler.showEmptyView(activity.getString(R.string.loadFail), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recycler.load();
                    }
                });
            }

            // In the checkbox layout every fetched id is added to selectedIds so all rows start
            // ticked; the HashSet collapses duplicate ids, and the loop order has no effect on the
            // result.
            private List<GenericArtist> loadSubscribedArtists() {
                ApiClient api = ApiClient.getInstance();
                ArrayList<GenericArtist> list = api.getArtistSubscriptions();
                if (emptyMode) {
                    for (int i = list.size() - 1; i >= 0; --i) {
                        selectedIds.add(list.get(i).getId());
                    }
                }
                return list;
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Logs an impression for each visible child, bounded by getNormalItemCount so
                // extra non-artist items are skipped; for example first visible 3, 5 children and
                // 6 artists log positions 3, 4 and 5. It fires on every scroll callback, so the
                // same row can be logged many times.
                int start = layoutManager.findFirstVisibleItemPosition();
                int i = 0;
                int count = layoutManager.getChildCount();
                while (i < count && start + i < adapter.getNormalItemCount()) {
                    int position = start + i;
                    GenericArtist artist = (GenericArtist) adapter.getItem(position);
                    LogWriter.logWithArgs("recommendimpress", new Object[]{"scene", "user-artist", "id", artist.getId(), "alg", artist.getAlg(), "position", position});
                    i++;
                }
            }
        });

        // load data
        recycler.load();
        return ret;
    }

    @Override
    public void onDestroyView() {
        // Only the list layout registered a receiver, so the checkbox layout skips this.
        if (collectReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(collectReceiver);
        }
        super.onDestroyView();
        // Restores the lock released in onCreateView for the checkbox layout.
        if (emptyMode) {
            activity.setMiniBarLock(true);
        }
    }

    /**
     * Creates and binds rows differently per layout, reading emptyMode and selectedIds from the
     * enclosing fragment.
     */
    private class ArtistAdapter extends NovaRecyclerView.NovaAdapter {

        /**
         * Right margin that keeps row text clear of the collect button, also used as the row
         * divider's left inset.
         */
        private int wideMargin = NeteaseMusicUtils.dpToPx(70);
        private int smallMargin = NeteaseMusicUtils.dpToPx(10);

        @Override
        public void onBindNormalViewHolder(NovaRecyclerView.NovaViewHolder holder, int position) {
            bindArtist((ArtistViewHolder) holder, position);
        }

        @Override
        public NovaRecyclerView.NovaViewHolder onCreateNormalViewHolder(ViewGroup parent, int viewType) {
            return createArtistHolder(parent, viewType);
        }

        /**
         * Each holder gets either checkBox or collectButton depending on the layout; the other
         * field stays null, so binding must follow the same emptyMode branch.
         */
        public ArtistViewHolder createArtistHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.recommend_artist_item, parent, false);
            final ArtistViewHolder holder = new ArtistViewHolder(v);

            // add collect widget
            if (emptyMode) {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setId(R.id.checkBox);
                checkBox.setFocusable(false);
                checkBox.setFocusableInTouchMode(false);
                int checkBoxSize = NeteaseMusicUtils.dpToPx(32);
                int checkBoxPadding = NeteaseMusicUtils.dpToPx(19);
                RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(checkBoxSize, checkBoxSize);
                checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
                checkBoxParams.leftMargin = checkBoxParams.rightMargin = checkBoxPadding;
                ((RelativeLayout) holder.itemView).addView(checkBox, 0, checkBoxParams);
                holder.checkBox = checkBox;

                ((RelativeLayout.LayoutParams) holder.avatar.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.checkBox);
                ((RelativeLayout.LayoutParams) holder.nameView.getLayoutParams()).rightMargin = smallMargin;
                ((RelativeLayout.LayoutParams) holder.reasonView.getLayoutParams()).rightMargin = smallMargin;
            } else {
                TextView tv = new TextView(activity);
                tv.setPadding(smallMargin, 0, smallMargin, 0);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextColor(titleColor);
                tv.setTextSize(12);
                tv.setText(R.string.collect);
                tv.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(3));
                // Pressed and normal backgrounds are chosen per night mode and combined into one
                // selector drawable.
                tv.setBackgroundDrawable(SelectorDrawables.getSelectorDrawable(nightMode ? R.drawable.btn_white_normal_night_prs : R.drawable.btn_white_normal_prs, 0, 0, nightMode? R.drawable.btn_white_normal_night : R.drawable.btn_white_normal));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, NeteaseMusicUtils.dpToPx(25));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.rightMargin = smallMargin;
                ((RelativeLayout) holder.itemView).addView(tv, params);
                holder.collectButton = tv;

                ((RelativeLayout.LayoutParams) holder.avatar.getLayoutParams()).leftMargin = smallMargin;
                ((RelativeLayout.LayoutParams) holder.nameView.getLayoutParams()).rightMargin = wideMargin;
                ((RelativeLayout.LayoutParams) holder.reasonView.getLayoutParams()).rightMargin = wideMargin;
            }

            // handle theme
            holder.setDivider(1, lineColor, wideMargin, 0, false);
            // In night mode a translucent black overlay darkens every avatar image.
            if (nightMode) {
                holder.avatar.getHierarchy().setOverlayImage(new ColorDrawable(0x4d000000));
            }
            holder.nameView.setTextColor(titleColor);
            holder.reasonView.setTextColor(nightMode ? theme.getNightColor(0xff888888) : 0xff888888);
            holder.itemView.setBackgroundResource(nightMode ? R.drawable.list_selector_night_transprent : R.drawable.list_selector);

            return holder;
        }

        /**
         * Listeners are rebound on every bind because holders are recycled; position is captured
         * only for the click log.
         */
        public void bindArtist(final ArtistViewHolder holder, final int position) {
            final GenericArtist artist = (GenericArtist) getItem(position);
            final long artistId = artist.getId();
            FrescoImageHelper.setImage(holder.avatar, artist.getImageUrl());
            holder.nameView.setText(artist.getName());
            holder.reasonView.setText(artist.getRecommendReason());

            if (emptyMode) {
                // Checked state comes from selectedIds rather than the view, so a recycled holder
                // never shows another artist's tick.
                holder.checkBox.setChecked(selectedIds.contains(artistId));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox has already toggled when onClick runs, so isChecked() gives
                        // the new state.
                        if (holder.checkBox.isChecked()) {
                            selectedIds.add(artistId);
                        } else {
                            selectedIds.remove(artistId);
                        }
                        // Keeps the label in step; unticking one of 8 ticked artists shows 7.
                        collectAllView.setText(getString(R.string.collectArtistWithCount, selectedIds.size()));
                    }
                });
            } else {
                // Reads the artist's own subscribed flag, which collectReceiver updates before
                // asking for a rebind of that row.
                if (artist.isSubscribed()) {
                    holder.collectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_check, 0, 0, 0);
                    holder.collectButton.setText(R.string.collected);
                } else {
                    holder.collectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icn_add, 0, 0, 0);
                    holder.collectButton.setText(R.string.collect);
                    if (nightMode) {
                        // Only the add icon is tinted in night mode; the check icon is left as
                        // loaded.
                        holder.collectButton.getCompoundDrawables()[0].mutate().setColorFilter(0xff902b2b, PorterDuff.Mode.SRC_ATOP);
                    }
                }

                holder.collectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes a null callback, so nothing here reacts on completion; the row
                        // label changes only through collectReceiver.
                        new ArtistSubscribeTask(activity, artist, null, false).execute();
                        LogWriter.logEvent("d11c6");
                    }
                });
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emptyMode) {
                        // performClick toggles the checkbox and runs its listener, so tapping
                        // anywhere on the row acts like tapping the checkbox.
                        holder.checkBox.performClick();
                    } else {
                        ArtistActivity.start(activity, artistId);
                        LogWriter.logWithArgs("recommendclick", new Object[]{"scene", "user-artist", "id", artistId, "alg", artist.getAlg(), "position", position});
                    }
                }
            });
        }
    }

    /**
     * Looks up the three inflated views; collectButton or checkBox is set later by
     * createArtistHolder.
     */
    private class ArtistViewHolder extends NovaRecyclerView.NovaViewHolder {

        TextView nameView;
        SimpleDraweeView avatar;
        TextView reasonView;
        TextView collectButton;
        CheckBox checkBox;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            // These ids must exist in recommend_artist_item or the fields stay null and binding
            // fails.
            avatar = (SimpleDraweeView) itemView.findViewById(android.support.design.R.id.image);
            nameView = (TextView) itemView.findViewById(R.id.name);
            reasonView = (TextView) itemView.findViewById(R.id.reason);
        }
    }

    /**
     * Subscribes a fixed list of artists in one request and, on success, replaces the screen with
     * MyArtistFragment.
     */
    class BatchCollectTask extends NeteaseAsyncTask {
        private List<GenericArtist> artists;

        BatchCollectTask(Context context, List<GenericArtist> data) {
            super(context, "");
            artists = data;
        }

        @Override
        protected void onTaskResult(Object result) {
            onCollectResult((Integer) result);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            // execute() is called with no arguments, so the cast Void[] is empty and unused.
            return collectArtists((Void[]) params);
        }

        /**
         * Gathers the ids into a set, so an artist listed twice is sent once.
         */
        protected Integer collectArtists(Void... params) {
            HashSet<Long> ids = new HashSet<>();
            int length = artists.size();
            for (int i = 0; i < length; i++) {
                ids.add(artists.get(i).getId());
            }
            return ApiClient.getInstance().subscribeArtists(ids);
        }

        protected void onCollectResult(Integer result) {
            // Only a result of exactly 200 counts as success; the replacement fragment gets
            // "empty" set to true, unlike the no-argument instance used by the collect-all
            // callback.
            if (result == 200) {
                Bundle parameters = new Bundle();
                parameters.putBoolean("empty", true);
                Fragment favouriteFragment = Fragment.instantiate(context, MyArtistFragment.class.getName(), parameters);
                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, favouriteFragment).commit();
            } else {
                PlaybackDialogs.showToastResId(R.string.operatFail);
            }
        }
    }
}
