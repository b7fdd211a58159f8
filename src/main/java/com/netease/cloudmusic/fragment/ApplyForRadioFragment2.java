/*
 * Shows radio categories as a grid of four per row so the user can pick one while filling in a
 * radio application, then hands the choice back to the host ApplyForRadioActivity. onCreateView
 * wires a PagerListView whose loader reuses the category list cached on the activity, or else
 * fetches it, filters out category 1 and caches it there. The adapter maps each list row to four
 * cells and loads each cell's icon in the background. A click pops this fragment off the back
 * stack and reports the category. The host title is swapped while the fragment is attached and
 * restored on detach.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.RadioCategory;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 填写资料选择电台分类的分类
 */
public class ApplyForRadioFragment2 extends BaseFragment {
	/**
	 * Id of the category shown as selected, read from the "selectedId" argument; the loader also
	 * uses it to decide whether category 1 is kept in modify mode.
	 */
	private long selectedId;
	/**
	 * Host title saved in onAttach so that onDetach can put it back.
	 */
	private String previousTitle;
	private PagerListView<RadioCategory> listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pagerlistview_unclickable, null);
		applyBackground(v);
		// Captured as final so that fetchList, which runs later, can filter by apply versus modify
		// mode.
		final int type = getArguments().getInt("type");
		listView = (PagerListView<RadioCategory>) v.findViewById(R.id.classification_tags_list);
		listView.addEmptyToast();
		bindRetryListener(listView.getEmptyToast());
		listView.setAdapter(new RadioCategoryGridAdapter(getActivity()));
		listView.setDataLoader(new PagerListView.DataLoader<RadioCategory>() {
			@Override
			public List<RadioCategory> fetchList() {
				List<RadioCategory> categoryList = ((ApplyForRadioActivity)getActivity()).getRadioCategories();
				// The filtered list is cached on the activity, so only the first load calls the
				// API and reopening the picker reuses the same list.
				if(categoryList==null) {
					categoryList = ApiClient.getInstance().getRadioCategories();
					for(Iterator<RadioCategory> it = categoryList.iterator(); it.hasNext();) {
						RadioCategory r = it.next();
						// Only the first category with id 1 is handled. Apply mode always drops
						// it, modify mode drops it unless it is the current selection, and any
						// other type keeps it; the loop then stops.
						if(r.getId()==1) {
							if(type==ApplyForRadioActivity.TYPE_APPLY) {
								it.remove();
							}else if(type==ApplyForRadioActivity.TYPE_MODIFY) {
								if(selectedId != 1) {
									it.remove();
								}
							}
							break;
						}
					}
					((ApplyForRadioActivity)getActivity()).setRadioCategories(categoryList);
					return categoryList;
				} else {
					return categoryList;
				}
			}

			@Override
			public void onDataLoaded(PagerListView<RadioCategory> obj, List<RadioCategory> data) {
				// The whole list arrives in one fetch, so paging is closed after the first load.
				listView.markNoMoreData();
				if (listView.getRealAdapter().isEmpty()) {
					listView.showEmptyResource(R.string.noResult);
				}
			}

			@Override
			public void onLoadError(Throwable e) {
				if (listView.getRealAdapter().isEmpty()) {
					listView.showEmptyResourceWithState(R.string.loadFailClick, true);
				}
			}
		});
		selectedId = getArguments().getLong("selectedId");
		reload(getArguments());
		return v;
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		listView.loadData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Saved before the title is replaced so that onDetach can restore it; the options menu is
		// then rebuilt for the new title.
		previousTitle = getActivity().getTitle().toString();
		getActivity().setTitle(R.string.radioCategoryEmpty);
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
	}

	@Override
	public void onDetach() {
		getActivity().setTitle(previousTitle);
		super.onDetach();
        ((BaseActivity) getActivity()).invalidateOptionsMenu();
	}


	class RadioCategoryGridAdapter extends BaseListAdapter<RadioCategory> {
		/**
		 * Edge length in pixels of the square icon requested for every category.
		 */
		private int itemSpacing = NeteaseMusicUtils.dpToPx(32.0f);
		public RadioCategoryGridAdapter(Context context) {
			super(context);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public int getCount() {
			// Number of rows, at four cells each, rounded up. For example, 10 categories give 10/4
			// + 1 = 3 rows, and 8 give exactly 2.
			return super.getCount() % 4 == 0 ? super.getCount() / 4 : super.getCount() / 4 + 1;
		}
		/**
		 * Number of categories, as opposed to the row count that getCount returns.
		 */
		public int getDataCount() {
			return super.getCount();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryRowHolder rowHolder = null;
			// A view without a tag carries no row holder, so a fresh row is inflated.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.radio_category_forapply_item, null);
				rowHolder = new CategoryRowHolder(convertView);
				convertView.setTag(rowHolder);
			} else {
				rowHolder = (CategoryRowHolder) convertView.getTag();
			}
			rowHolder.bind(position);
			return convertView;
		}

		class CategoryRowHolder {
			/**
			 * The four cells of one row, from left to right, matching the index i used in bind.
			 */
			private List<TextView> textViews = new ArrayList<TextView>();

			public CategoryRowHolder(View v) {
				textViews.add((TextView) v.findViewById(R.id.category1));
				textViews.add((TextView) v.findViewById(R.id.category2));
				textViews.add((TextView) v.findViewById(R.id.category3));
				textViews.add((TextView) v.findViewById(R.id.category4));
			}

			public void bind(int rowPosition) {
				for (int i = 0; i < textViews.size(); i++) {
					final TextView textView = textViews.get(i);
					final int dataPosition = rowPosition * 4 + i;
					// Cells past the end of the data are made INVISIBLE, which still takes up
					// layout space, so the other cells keep their positions. For example, with 10
					// categories, positions 10 and 11 in the last row are hidden this way.
					if (dataPosition >= getDataCount()) {
						textView.setVisibility(View.INVISIBLE);
					} else {
						textView.setVisibility(View.VISIBLE);
						final RadioCategory category = getItem(dataPosition);
						// Icon is requested as an itemSpacing-sized square; the icon is set only
						// once the bitmap arrives for this cell's current category, and the listener
						// is tied to this fragment's lifecycle.
						textView.setTag(category);
						textView.setText(category.getName());
						// Clears any icon left from the category a recycled cell showed before,
						// until the new bitmap arrives.
						textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						FrescoImageHelper.checkImageCached(
								ImageUrlUtils.getResizedImageUrl(category.getPicUrl(), itemSpacing, itemSpacing) + "&type=png",
								new FrescoImageHelper.LifecycleImageListener(ApplyForRadioFragment2.this) {
							@Override
							public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executors) {
								if (textView.getTag() != category) {
									return;
								}
								BitmapDrawable drawable = new BitmapDrawable(ApplyForRadioFragment2.this.getResources(), bitmap);
								// The tint colour depends on whether the night theme is active.
								ThemeUtils.tintDrawable(drawable, NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ? -9078914 : -8223092);
								textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
							}
						});
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Pops this fragment first, then passes the chosen name and id to
								// the host activity.
								getActivity().getSupportFragmentManager().popBackStack();
								((ApplyForRadioActivity)getActivity()).onCategorySelected(category.getName(), category.getId());
							}
						});
						// Highlights the cell whose category matches the current selection.
						textView.setSelected(category.getId() == selectedId);
						if (getThemeManager().isNightTheme()) {
							ThemeUtils.applyNightFilter(textView.getBackground());
						}
					}
				}
			}
		}
	}

}
