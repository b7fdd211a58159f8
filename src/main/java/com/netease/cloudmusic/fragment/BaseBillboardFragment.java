/*
 * Base for profile ranking pages. It builds a paged list with a hidden header that holds an update
 * time and an info button, and leaves the adapter, the profile fetch and the info action to
 * subclasses. Data loads as one page; once it arrives the header is shown with the date from
 * pageValue and the adapter mode is set to billboardType. Outside ArtistBillboardActivity, an
 * intent extra of 6 or 7 replaces the default type 6 before loading.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.ArtistBillboardActivity;
import com.netease.cloudmusic.adapter.ProfileRankAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public abstract class BaseBillboardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Intent extra key that loadData reads to pick the billboard type.
     */
    public static String BILLBOARD_TYPE_KEY = "BILLBOARD_TYPE";
    protected PagerListView<Profile> list;
    protected ProfileRankAdapter adapter;
    protected TextView updateTimeText;
    protected View headerView;
    protected ImageView infoButton;
    protected PageValue pageValue = new PageValue();
    protected int billboardType = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pagelistview, null);
        applyBackground(view);
        list = (PagerListView<Profile>) view.findViewById(R.id.pagerListview);
        headerView = inflater.inflate(R.layout.user_toplist_header, null);
        infoButton = (ImageView) headerView.findViewById(R.id.infoBtn);
        infoButton.setImageDrawable(NeteaseMusicUtils.getStateDrawable(getActivity(), R.drawable.list_daren_icn_info, R.drawable.list_daren_icn_info_prs, -1, -1));
        infoButton.setOnClickListener(this);
        list.addHeaderView(headerView);
        headerView.setVisibility(View.GONE);
        updateTimeText = (TextView) (headerView.findViewById(R.id.headText));
        list.addEmptyToast();
        // The subclass handler is called once here with the empty toast, apart from the calls that
        // come from the info button.
        onInfoClick(list.getEmptyToast());
        list.setAdapter(createAdapter());
        list.setDataLoader(new PagerListView.DataLoader<Profile>() {
            @Override
            public List<Profile> fetchList() {
                return loadProfiles();
            }

            @Override
            public void onDataLoaded(PagerListView<Profile> view, List<Profile> profiles) {
                // The no-result message appears only when both the adapter and this page are
                // empty.
                if (view.getRealAdapter().isEmpty() && (profiles == null || profiles.size() == 0))
                    list.showEmptyResource(R.string.noResult);
                headerView.setVisibility(View.VISIBLE);
                list.markNoMoreData();
                // The header date is pageValue's long value, formatted as month and day.
                updateTimeText.setText(getString(R.string.userTopUpdateTime, DateUtils.formatMonthDay(pageValue.getLongValue())));
                adapter.setMode(billboardType);
            }

            @Override
            public void onLoadError(Throwable e) {
                if (list.getRealAdapter().isEmpty())
                    list.showEmptyResourceWithState(R.string.loadFailClick, true);
            }
        });
        return view;
    }

    @Override
    public void loadData(Bundle args) {
        if (getActivity() instanceof ArtistBillboardActivity)
            list.loadData();
        else {
            int type = getActivity().getIntent().getIntExtra(BILLBOARD_TYPE_KEY, -1);
            // Any other value, including the -1 default when the extra is absent, keeps
            // billboardType and the adapter mode as they were.
            if (type == 6 || type == 7) {
                billboardType = type;
                adapter.setMode(type);
            }
            list.loadData();
        }
    }

    abstract ProfileRankAdapter createAdapter();

    abstract void onInfoClick(View v);

    abstract List<Profile> loadProfiles();

    @Override
    public void onClick(View v) {
        // Only the info button is handled; other clicks routed here do nothing.
        if (v == infoButton)
            onInfoClick(v);
    }
}
