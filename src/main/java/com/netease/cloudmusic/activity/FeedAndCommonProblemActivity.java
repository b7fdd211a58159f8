/*
 * Shows a feedback entry and a single-page list of common problems fetched from the API. A header
 * row opens FeedbackActivity once offline and login checks pass. The list loads through a
 * PagerListView DataLoader, which shows the section title only when rows exist and turns errors
 * into a retry state or a toast. Each row shows a pair's first string, and a tap opens
 * SubjectActivity with the fixed subject id and the pair's second string.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;

import java.util.ArrayList;
import java.util.List;

public class FeedAndCommonProblemActivity extends BaseActivity {

    /**
     * Fixed subject id that every row passes to SubjectActivity.start.
     */
    private final long subjectId = 198002;
    /**
     * Holds the last list returned by fetchList. The adapter is filled by PagerListView, not from
     * this field.
     */
    private List<Pair<String, String>> problems;
    private PagerListView<Pair<String, String>> listView;
    private BaseListAdapter adapter;
    private PagerListView.DataLoader dataLoader;
    private TextView feedButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_pagelistview);

        setTitle(R.string.feedbackAndHelpTitle);
        problems = new ArrayList<Pair<String, String>>();
        listView = (PagerListView<Pair<String, String>>) findViewById(R.id.pagerListview);
        View headerView = LayoutInflater.from(this).inflate(R.layout.common_problem_header_view, null, false);
        listView.addHeaderView(headerView);
        applyThemeToView(headerView);
        feedButton = (TextView) headerView.findViewById(R.id.feedAction);

        titleView = (TextView) findViewById(R.id.commonProblemTitle);
        // The section title stays hidden until a load brings back at least one row.
        titleView.setVisibility(View.GONE);
        if(getThemeManager().isNightMode()){
            titleView.setBackgroundColor(getResources().getColor(R.color.listItemNightColorWhite));
            feedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector_white_night));
            ThemeUtils.tintDrawable(feedButton.getCompoundDrawables()[2], getResources().getColor(R.color.nightY6));
        }

        feedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogWriter.logEvent("f11a5");
                // Checks for offline first, then for login; either check that returns true stops
                // the click before FeedbackActivity opens.
                if(PlaybackDialogs.checkOffline(FeedAndCommonProblemActivity.this)){
                    return;
                }
                if (PlaybackDialogs.checkNeedLogin(FeedAndCommonProblemActivity.this)) {
                    return;
                }
                FeedbackActivity.start(FeedAndCommonProblemActivity.this);
            }
        });
        listView.setDivider(null);
        listView.setOnItemClickListener(null);
        listView.addEmptyToast();
        listView.getEmptyToast().hide();

        // Retry does nothing while a load is already running, so repeated taps do not start
        // overlapping loads.
        listView.getEmptyToast().setRetryClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!listView.isLoading()) {
                    listView.loadData();
                }
            }
        });
        listView.setAdapter(adapter = new ProblemAdapter(this));
        dataLoader = new PagerListView.DataLoader() {
            @Override
            public void onDataLoaded(PagerListView pagerListView, List list) {
                // Shows the title only when the adapter has rows, so an empty result leaves just
                // the header and the empty state.
                if(listView.getRealAdapter().isEmpty()){
                    titleView.setVisibility(View.GONE);
                }else{
                    titleView.setVisibility(View.VISIBLE);
                }
                listView.resetEmptyToast();
                // The API returns every problem in one call, so paging stops after the first load.
                listView.markNoMoreData();
            }

            @Override
            public List<Pair<String, String>> fetchList() {
                problems = ApiClient.getInstance().getCommonProblems();
                return problems;
            }

            @Override
            public void onLoadError(Throwable error) {
                // Network errors and other errors are handled the same way, but with different
                // messages. With no rows, the list shows a retry state; with rows already shown,
                // only a toast appears.
                if (ApiException.isNetworkError(error)) {
                    if (listView.getRealAdapter().isEmpty()) {
                        titleView.setVisibility(View.GONE);
                        listView.showEmptyResourceWithState(R.string.noNetworkRetryToast2, true);
                    } else {
                        titleView.setVisibility(View.GONE);
                        listView.resetEmptyToast();
                        PlaybackDialogs.showToast(FeedAndCommonProblemActivity.this, R.string.noNetwork);
                    }
                } else {
                    if (listView.getRealAdapter().isEmpty()) {
                        listView.showEmptyResourceWithState(R.string.loadFailClick, true);
                        titleView.setVisibility(View.GONE);
                    } else {
                        listView.resetEmptyToast();
                        PlaybackDialogs.showToast(FeedAndCommonProblemActivity.this, R.string.loadFail);
                    }
                }
            }
        };
        listView.setDataLoader(dataLoader);
        listView.loadData();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedAndCommonProblemActivity.class));
    }

    public class ProblemAdapter extends BaseListAdapter<Pair<String, String>> {

        public ProblemAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Counts the items the base adapter holds, which PagerListView fills from fetchList.
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses the holder from the view's tag when there is one; otherwise it inflates a new
            // row and tags it.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.common_problem_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder.bind(position, convertView);
            return convertView;
        }

        private class ViewHolder {
            private TextView titleText;
            private View itemView;

            public ViewHolder(final View convertView) {
                this.itemView = convertView;
                this.titleText = (TextView) convertView.findViewById(R.id.commonProblemTitle);
            }

            /**
             * The listener is set again on every bind, so a recycled row opens the pair at its
             * current position, not the one it showed before.
             */
            public void bind(int position, final View convertView) {
                this.itemView = convertView;
                final Pair<String, String> pair = getItem(position);
                titleText.setText(pair.first);
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the pair's second string to SubjectActivity together with the
                        // fixed subject id and the FAQ title.
                        SubjectActivity.start(FeedAndCommonProblemActivity.this, subjectId, getString2(R.string.pfFaq), 6, null, pair.second);
                    }
                });
            }
        }
    }
}
