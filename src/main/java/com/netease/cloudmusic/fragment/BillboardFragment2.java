/*
 * Shows one radio or program billboard as a single-page list, with a header giving the last update
 * date and an info button. The billboard type comes from the fragment arguments. It chooses both
 * what fetchList requests and which explanation the info button shows. The header stays hidden
 * until a load completes. Only the type-0 fragment on the host's first tab starts loading by
 * itself in onCreateView.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.activity.RadioAndProgramBillboardActivity;
import com.netease.cloudmusic.adapter.RadioBillboardAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.ui.AnchorTipDialog;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.DateUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class BillboardFragment2 extends BaseFragment {
	private PagerListView<RadioAndPrgSpotEntry> listView;
	private RadioBillboardAdapter adapter;
	private ImageView infoButton;
	private TextView updateTimeView;
	private View headerView;

	/**
	 * Billboard type 0, 1 or 2. It stays 0 unless the fragment is hosted by
	 * RadioAndProgramBillboardActivity and has arguments.
	 */
	private int billboardType = 0;
	/**
	 * Passed to every fetch; its long value is later formatted as the header's update date.
	 */
	private PageValue pageValue = new PageValue();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 得到榜单类型,0,1或者2
		if (getActivity() != null && getActivity() instanceof RadioAndProgramBillboardActivity 
				 && getArguments() != null) {
			billboardType = getArguments().getInt(RadioAndProgramBillboardActivity.BILLBOARD_TYPE, 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
		applyBackground(v);
		listView = (PagerListView<RadioAndPrgSpotEntry>) v.findViewById(R.id.classification_tags_list);
		headerView = inflater.inflate(R.layout.user_toplist_header, null);
		updateTimeView = (TextView) headerView.findViewById(R.id.headText);
		infoButton = (ImageView) headerView.findViewById(R.id.infoBtn);
		headerView.findViewById(R.id.userToplistHeaderLine).setVisibility(View.GONE);
		infoButton.setImageDrawable(NeteaseMusicUtils.createPressedStateDrawable(getActivity(), R.drawable.list_daren_icn_info, R.drawable.list_daren_icn_info_prs, -1, -1));
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogWriter.logEvent("c4631");
				// Each type shows its own tip anchored at the button; any other type value shows
				// nothing.
				switch (billboardType) {
				case 0:
					(new AnchorTipDialog(getActivity(), v, R.string.progaramBillboardInfo)).show();
					break;
				case 1:
					(new AnchorTipDialog(getActivity(), v, R.string.newRadioBillboardInfo)).show();
					break;
				case 2:
					(new AnchorTipDialog(getActivity(), v, R.string.hotestRadioBillboardInfo)).show();
					break;
				}
			}
		});
		listView.addHeaderView(headerView);
		// Hidden so that no header appears before data exists; onDataLoaded makes it visible.
		headerView.setVisibility(View.GONE);
		listView.addEmptyToast();
		bindRetryListener(listView.getEmptyToast());
		listView.setAdapter(adapter = new RadioBillboardAdapter(getActivity()));
		listView.setDataLoader(new PagerListView.DataLoader<RadioAndPrgSpotEntry>() {
			@Override
			public void onDataLoaded(PagerListView<RadioAndPrgSpotEntry> listView, List<RadioAndPrgSpotEntry> data) {
				// The no-result message appears only when both the adapter and the new batch are
				// empty.
				if (listView.getRealAdapter().isEmpty() && (data == null || data.size() == 0)) {
					BillboardFragment2.this.listView.showEmptyResource(R.string.noResult);
				}
				// The whole billboard comes from one fetch, so paging ends after it.
				BillboardFragment2.this.listView.markNoMoreData();
				BillboardFragment2.this.headerView.setVisibility(View.VISIBLE);
				// The date is read from pageValue's long value after fetchList has passed
				// pageValue to the API call.
				BillboardFragment2.this.updateTimeView.setText(getString(R.string.billboardTopUpdateTime, 
						DateUtils.formatMonthDay(pageValue.getLongValue())));
			}

			@Override
			public void onLoadError(Throwable e) {
				if (BillboardFragment2.this.listView.getRealAdapter().isEmpty()) {
					BillboardFragment2.this.listView.showEmptyResourceWithState(R.string.loadFailClick, true);
				}
			}

			@Override
			public List<RadioAndPrgSpotEntry> fetchList() {
				return ApiClient.getInstance().getRadioAndProgramBillboard(pageValue,
						billboardType);
			}
		});
		// Only the default type on the host's first tab loads right away; in every other case this
		// method starts no load.
		if (getActivity() != null && getActivity() instanceof RadioAndProgramBillboardActivity 
				 && billboardType == 0 && ((RadioAndProgramBillboardActivity)getActivity()).getCurrentTabIndex() == 0) {
			reload(null);
		}
		return v;
	}
	
	@Override
	public void loadData(Bundle savedInstanceState) {
		listView.loadData();
	}
}
