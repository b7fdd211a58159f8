/*
 * Lists radio categories as sections. Rows whose position is a key in titlePositions show a
 * section title; all other rows show a radio with picture, name and recommendation text. Callers
 * fill the map returned by getTitlePositions, and getItemViewType reads it to pick the row kind.
 * HolderWrapper then picks the matching holder when a row is inflated. Clicking a radio logs an
 * event chosen by the section it falls in, then opens the radio's detail screen.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.cloudmusic.activity.RadioDetailActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class RadioCategoryAdapter extends BaseListAdapter<Radio> {
	
	private static final int[] VIEW_TYPES = new int[] {0,1};
	/**
	 * Maps a list position to the string resource id of its section title. The map is handed out
	 * live and filled by callers.
	 */
	private SparseIntArray titlePositions = new SparseIntArray();
	private int selectedIndex = 0;
	
	public RadioCategoryAdapter(Context context) {
		super(context);
	}
	
	public SparseIntArray getTitlePositions(){
		return titlePositions;
	}


	@Override
	public int getItemViewType(int position) {
		// A position is a title (type 0) when it is a key in the map. A stored value of -1 cannot
		// be told apart from a missing key, so it would count as a radio row.
		return titlePositions.get(position, -1)!=-1?0:1;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderWrapper holder = null;
		int type = getItemViewType(position);
		// A recycled view is reused only when its holder matches the needed kind. A title view
		// offered for a radio position, or the reverse, is replaced by a freshly inflated layout.
		if (convertView == null || convertView.getTag() == null 
				|| (type == 0 && ( (HolderWrapper)convertView.getTag() ).delegate instanceof RadioCategoryHolder)
				|| (type == 1 && ( (HolderWrapper)convertView.getTag() ).delegate instanceof TitleHolder)) {
			convertView = LayoutInflater.from(context).inflate(type == 0?R.layout.find_recmmend_title:R.layout.radio_category_list_item, null);
			holder = new HolderWrapper(convertView,position);
			convertView.setTag(holder);
		}else {
			holder = (HolderWrapper) convertView.getTag();
		}
		holder.bind(convertView, position);
		return convertView;
	}

	/**
	 * The delegate kind is fixed at construction from the position's view type; getView relies on
	 * it when checking recycled views.
	 */
	private class HolderWrapper{
		private ItemHolder delegate;
		public HolderWrapper(View convertView, int position){
			switch (getItemViewType(position)) {
			case 0:
				this.delegate = new TitleHolder(convertView);
				break;
			case 1:
				this.delegate = new RadioCategoryHolder(convertView);
				break;
			}
		}

		public void bind(View convertView, int position) {
			this.delegate.bind(convertView, position);
		}
	}

	private abstract class ItemHolder{
		protected abstract void bind(View convertView, int position);
	}

	private class RadioCategoryHolder extends ItemHolder{
		View container;
		SimpleDraweeView picView;
		TextView titleView;
		TextView subTitleView;

		public RadioCategoryHolder(View convertView){
			container = convertView.findViewById(R.id.radioCategoryListContainer);
			picView = (SimpleDraweeView) convertView.findViewById(R.id.radioCategoryListPic);
			titleView = (TextView) convertView.findViewById(R.id.radioCategoryListTitle);
			subTitleView = (TextView) convertView.findViewById(R.id.radioCategoryListSubTitle);
		}

		@Override
		public void bind(View convertView, final int position) {
			final Radio r = getItem(position);
			if (r != null) {
				titleView.setText(r.getName());
				// Falls back to the radio's own info text when the recommendation text is blank.
				subTitleView.setText(StringUtils.isBlank(r.getRcmdText()) ? r.radioInfo() : r.getRcmdText());
				FrescoImageHelper.setImage(picView, r.getPicUrl());
				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The section is judged from the map's keys, which SparseIntArray
							// keeps ascending, so keyAt(1) is the second title's position. With
							// titles at 0 and 7, a click at 9 logs one event and a click at 3
							// another; with no titles a third event is logged. Any exception is
							// printed and the detail screen still opens.
							if(titlePositions==null || titlePositions.size() == 0){
								LogWriter.logEvent("c4511");
							}else if(titlePositions.size()>1 && position>titlePositions.keyAt(1)){
								LogWriter.logEvent("c4512");
							}else{
								LogWriter.logEvent("c4515");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						RadioDetailActivity.launch(context,r);
					}
				});
			}
		}
	}

	private class TitleHolder extends ItemHolder{
		private TextView titleText;
		private View titleContainer;

		public TitleHolder(View convertView){
			titleText = (TextView) convertView.findViewById(android.support.design.R.id.title);
			titleContainer = convertView.findViewById(R.id.titleView);
		}

		@Override
		protected void bind(View convertView, int position) {
			// The map value is used as a string resource id.
			titleText.setText(titlePositions.get(position));
			// The first title sits close to the top with 10dp padding; later titles get 27dp to
			// separate them from the section above.
			if(position == 0){
				titleContainer.setPadding(NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(3f));
			}else{
				titleContainer.setPadding(NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(27f), NeteaseMusicUtils.dpToPx(10f), NeteaseMusicUtils.dpToPx(3f));
			}
		}
	}
}
