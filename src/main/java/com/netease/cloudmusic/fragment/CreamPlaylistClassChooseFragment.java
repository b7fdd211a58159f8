/*
 * Hosts a tag picker for curated playlists that is shown and hidden with an animated reveal of its
 * root layout. The tag rows come from the host CreamPlaylistActivity, and the host must be that
 * activity. TagAdapter turns each TagsEntry into either a single-tag row or a row of up to four
 * tag slots. Tapping a tag reports it through selectTag and then runs the hide animation. The
 * close menu item also runs the hide animation, and when it ends the fragment is popped from the
 * back stack. The isShowing and isHiding flags keep a second animation from starting while one is
 * still running.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cloudmusic.activity.CreamPlaylistActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Tag;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.drawable.ThemeStateListDrawable;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.StatusBarHolderView;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

import io.codetail.a.b_2;
import io.codetail.a.e_2;

public class CreamPlaylistClassChooseFragment extends ToolbarFragment {

	/**
	 * Set in onCreateView, so animateReveal, addStatusBarHolder and attachToolbar must not run
	 * before the view exists.
	 */
	private LinearLayout rootLayout;

	private PagerListView<TagsEntry> tagsList;
	private BaseListAdapter<TagsEntry> tagAdapter;

	private CustomThemeTextView aboutLinkView;
	/**
	 * Converted from 13.3dp to pixels once, when the fragment is constructed, and applied with
	 * COMPLEX_UNIT_PX so the size is not scaled a second time.
	 */
	private final int tagTextSize =  NeteaseMusicUtils.dpToPx(13.3f);

	@Override
	protected boolean isToolbarEnabled() {
		return false;
	}

	/**
	 * Left empty because onCreateView fills the adapter directly from the host activity's tag
	 * entries.
	 */
	@Override
	protected void loadData(Bundle savedInstanceState) {}

	//==================ANIMATE======================
	private boolean isShowing = false;
	/**
	 * Each flag is set in the first listener callback and cleared in the second, so while either
	 * is true a new call to animateReveal does nothing.
	 */
	private boolean isHiding = false;

	// Circular reveal centred on the close menu item; when hiding, the reversed animation pops the fragment at its end.
	public void animateReveal(boolean isShow) {

		// The anchor point is the screen width minus the toolbarCreamPlaylistClassChooseRight
		// dimension, and the status bar height plus half the toolbar height. The last two
		// arguments are 0 and the full screen height.
		b_2 ae = e_2.a(rootLayout,
				getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.toolbarCreamPlaylistClassChooseRight),
				NeteaseMusicUtils.getStatusBarHeight(getActivity()) + NeteaseMusicUtils.getToolbarHeight(getActivity()) / 2, 0.0f,
				getResources().getDisplayMetrics().heightPixels);
		ae.a(new AccelerateDecelerateInterpolator());
		ae.a(500);

		// If an animation in either direction is still running, the call is dropped and no
		// listener is attached.
		if (!isShowing && !isHiding) {
			if (isShow) {
				ae.a(new b_2.a_2() {

					@Override
					public void a() {
						isShowing = true;
					}

					@Override
					public void b() {
						isShowing = false;
					}

					@Override
					public void c() {}

					@Override
					public void d() {}
				});
				if (!isShowing) {
					ae.a();
				}
			} else {
				// The hide case plays the object returned by c() and attaches its own listener to
				// that object.
				b_2 ae1 = ae.c();
				ae1.a(new b_2.a_2() {

					@Override
					public void a() {
						isHiding = true;
					}

					@Override
					public void b() {
						isHiding = false;
						// The pop is skipped once the activity is gone. The view is hidden
						// separately, so the layout does not stay visible if no pop happens.
						if (!isActivityGone())
							getActivity().getSupportFragmentManager().popBackStack();
						if (getView() != null)
							getView().setVisibility(View.GONE);
					}

					@Override
					public void c() {}

					@Override
					public void d() {}
				});

				if (!isHiding) {
					ae1.a();
				}
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the layout params of the XML root are not applied
		// against the container.
		View root = inflater.inflate(R.layout.cream_playlist_class_select, null);
		boolean isNight = getThemeManager().isNightTheme();
		
		LinearLayout item = new LinearLayout(getActivity());
		item.setGravity(Gravity.CENTER);
		
		rootLayout = (LinearLayout) root.findViewById(R.id.creamPlaylistClassChooseView);
		applyBackground(rootLayout);
		
		aboutLinkView = new CustomThemeTextView(getActivity());
		aboutLinkView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.about_cream_playlist_icn, 0, 0, 0);
		aboutLinkView.setCompoundDrawablePadding(NeteaseMusicUtils.dpToPx(3.0f));
		aboutLinkView.setText(R.string.aboutCreamPlaylistLink);
		// The link text uses the theme colour, or nightY6 in the night theme. Its second state
		// uses the same colour at alpha 127, which is about half of 255.
		aboutLinkView.setTextColorOriginal(NeteaseMusicUtils.createColorStateList(getActivity(), 
				isNight?getResources().getColor(R.color.nightY6) : getThemeManager().getThemeColor(), 
				        ColorUtils.setAlphaComponent(isNight?getResources().getColor(R.color.nightY6) : getThemeManager().getThemeColor(), 127), 
				        null));
		aboutLinkView.setGravity(Gravity.CENTER);
		aboutLinkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		aboutLinkView.setPadding(0, NeteaseMusicUtils.dpToPx(40f), 0, 0);
		aboutLinkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click logs an event before it launches SubjectActivity with the link's
				// string.
				LogWriter.logEvent("c7173");		

				SubjectActivity.launch(getActivity(), 202001L, getString(R.string.aboutCreamPlaylistLink));
			}
		});
		
		item.addView(aboutLinkView);

		tagsList = (PagerListView<TagsEntry>) root.findViewById(R.id.classification_tags_list);
		tagsList.setNeedThemeShadow(false);
		// The link is wrapped in a centred LinearLayout and added as a footer, so it scrolls below
		// the last tag row.
		tagsList.addFooterView(item);
		tagAdapter = new TagAdapter(getActivity());
		tagsList.setAdapter(tagAdapter);

		// The cast requires the host to be CreamPlaylistActivity. All entries are loaded at once,
		// which is why the list is marked as having no more data straight after.
		tagAdapter.replaceAll(((CreamPlaylistActivity)getActivity()).getTagsEntries());
		tagsList.markNoMoreData();

		ThemeUtils.tintDrawable(aboutLinkView.getCompoundDrawables()[0], getThemeManager().getThemeColor());
		// In the night theme the icon is tinted a second time, and the night colour replaces the
		// theme colour applied just above.
		if(getThemeManager().isNightTheme()) {
			ThemeUtils.tintDrawable(aboutLinkView.getCompoundDrawables()[0], getThemeManager().getNightThemeColor());
		}
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		setToolbarTitle(R.string.creamPlaylistClassTitle);
		setToolbarTitleColor(getThemeManager().isNightTheme()
				?getResources().getColor(R.color.nightY4)
				:getResources().getColor(R.color.creamPlaylistChooseClassTitleColor));

		inflateToolbarMenu(R.menu.creamplaylist_class);

		// Starts the show animation only after the view hierarchy and the toolbar menu are in
		// place.
		animateReveal(true);
	}
	
	public class TagAdapter extends BaseListAdapter<TagsEntry> {
		/**
		 * Type 1 is a row of up to four tag slots, and type 2 is a row with a single tag.
		 * getViewTypeCount reports one more than the length of this array, which gives three.
		 */
		public final int[] viewTypes = {1, 2};
			public TagAdapter(Context context) {
				super(context);
			}

			@Override
			public int getCount() {
				return this.items.size();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				return viewTypes.length + 1;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position).getViewType();
			}


			private Tag getTag(int position, int childPosition) {
				return getItem(position).getTags().get(childPosition);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup viewgroup) {
				TagRowHolder holder;
				if (convertView == null) {
					if (getItemViewType(position) == 1) {
						convertView = LayoutInflater.from(context).inflate(R.layout.find_cream_classification_rest_tag_item, null);
					} else if (getItemViewType(position) == 2) {
						convertView = LayoutInflater.from(context).inflate(R.layout.find_cream_classification_total_tag_inner_item, null);
					}
					// A recycled rest row gets a new holder when its tag count differs from the
					// current entry's, so bind loops over the current entry's tag count.
					holder = new TagRowHolder(convertView, position);
					convertView.setTag(holder);
				} else {
					holder = (TagRowHolder) convertView.getTag();
					if (getItemViewType(position) == 1
							&& holder.tagHolders.size() != getItem(position).getTags().size()) {
						holder = new TagRowHolder(convertView, position);
						convertView.setTag(holder);
					}
				}

				if (position == getItems().size() - 1) {
					convertView.setPadding(
							convertView.getPaddingLeft(), 
							convertView.getPaddingTop(),
							convertView.getPaddingRight(),
							convertView.getPaddingBottom());
				}

				holder.bind(convertView, position);

				return convertView;
			}

			/**
			 * Wraps one tag slot and holds its name view and its clickable container.
			 */
			private class TagItemHolder {
				private View rootView;

				private TextView nameView;
				private View containerView;

				private TagItemHolder(View rootView) {
					this.rootView = rootView;

					nameView = (TextView) rootView.findViewById(R.id.tagNameTv);
					containerView = rootView.findViewById(R.id.tagItemContainer);
					
					// After the selected-and-not-pressed state set is added (the negative
					// attribute means "not pressed"), a selected tag shows the selected
					// background. The cast assumes createStateListDrawable returns a
					// ThemeStateListDrawable.
					StateListDrawable drawable = NeteaseMusicUtils.createStateListDrawable(
									context, 
									R.drawable.list_slt_tag, 
									R.drawable.list_slt_tag_prs, 0, 0, R.drawable.list_slt_tag_slted, true
									);
					((ThemeStateListDrawable) drawable).addStateSets(new int[][] {{android.R.attr.state_selected, (-android.R.attr.state_pressed)}});
					containerView.setBackgroundDrawable(drawable);
				}

				private void bind(final Tag tag) {
					rootView.setVisibility(View.VISIBLE);

					if(getThemeManager().isNightTheme()) {
						ThemeUtils.applyNightMode(containerView.getBackground());
					}

					// Tags are compared by name. When the activity has no selected tag, the
					// container's selected state is not changed.
					Tag selectedTag = ((CreamPlaylistActivity)getActivity()).getSelectedTag();
					if(selectedTag!=null) {
						containerView.setSelected(selectedTag.getName().equals(tag.getName()));
					}

					nameView.setText(tag.getName());
					nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagTextSize);

					containerView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LogWriter.logEvent("c7171");
							LogWriter.logWithArgs("page", new Object[] { "type", "goodlist", "tag", tag.getName() });
							
							((CreamPlaylistActivity)getActivity()).selectTag(tag);
							animateReveal(false);
						}
					});
				}
			}

			/**
			 * Maps slot index 0 to 3 to the four slot view ids in the rest-row layout. Any other
			 * index returns 0.
			 */
			private int getRestTagViewId(int index) {
				int ids = 0;
				switch (index) {
					case 0:
						ids = R.id.restCreamTag1Item;
						break;
					case 1:
						ids = R.id.restCreamTag2Item;
						break;
					case 2:
						ids = R.id.restCreamTag3Item;
						break;
					case 3:
						ids = R.id.restCreamTag4Item;
						break;
				}
				return ids;
			}

			private class TagRowHolder {
				private List<TagItemHolder> tagHolders = new ArrayList<TagItemHolder>();

				public TagRowHolder(View view, int position) {
					int viewType = getItemViewType(position);
					if (viewType == 2) {
						tagHolders.add(new TagItemHolder(view));
					} else if (viewType == 1) {
						for (int i = 0; i < getItem(position).getTags().size(); i++) {
							// The i % 4 keeps the index inside the four known slot ids, so
							// getRestTagViewId never returns 0 here.
							tagHolders.add(new TagItemHolder(view.findViewById(getRestTagViewId(i % 4))));
						}
						// A recycled row may still show tags of its earlier entry in the slots
						// beyond this entry's count.
						for (int i = getItem(position).getTags().size(); i < 4; i++) {
							view.findViewById(getRestTagViewId(i)).setVisibility(View.INVISIBLE);
						}
					}
				}

				public void bind(View view, int position) {
					// The first row gets findPageNormalPading on both sides and 20dp above and
					// below, unless it is also the last row.
					if(position == 0 && position != getItems().size() - 1){
						view.setPadding((int) getActivity().getResources().getDimension(R.dimen.findPageNormalPading),
								NeteaseMusicUtils.dpToPx(20f),
								(int) getActivity().getResources().getDimension(R.dimen.findPageNormalPading),
								NeteaseMusicUtils.dpToPx(20f)
								);
					}

					// getTag indexes straight into the entry's tag list, so the holder count must
					// not exceed that list's size. This is the reason getView rebuilds holders on
					// a size mismatch.
					for (int i = 0; i < tagHolders.size(); i++) {
						if (getTag(position, i) != null) {
							tagHolders.get(i).bind(getTag(position, i));

							// For rows 0 and 1 the top padding is reset to 0. For example, row 0
							// ends with 0 on top and 20dp on the bottom. Later rows get -0.5dp at
							// top and bottom.
							if (position <= 1) {
								view.setPadding(view.getPaddingLeft(), NeteaseMusicUtils.dpToPx(0f),
										view.getPaddingRight(),
										view.getPaddingBottom());
							} else {
								view.setPadding(view.getPaddingLeft(), NeteaseMusicUtils.dpToPx(-0.5f),
										view.getPaddingRight(), NeteaseMusicUtils.dpToPx(-0.5f));
							}
						}
					}
				}
			}
		}
		
	@Override
	protected void addStatusBarHolder(StatusBarHolderView statusBarHolderView) {
		// attachToolbar also inserts at index 0, so whichever of the two is added later sits above
		// the other.
		rootLayout.addView(statusBarHolderView, 0);
		if(DeviceUtils.supportsOverlayWindow()) {
			statusBarHolderView.setStatusBarTranslucent(false);
		}
		applyBackground(statusBarHolderView);
	}
	
	@Override
	protected void attachToolbar(Toolbar toolbar) {
		rootLayout.addView(toolbar, 0);
		// The toolbar has no background or navigation icon, which lets the revealed root layout
		// show through behind it.
		toolbar.setBackgroundColor(Color.TRANSPARENT);
		toolbar.setNavigationIcon(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuClose) {
			
			// Closing goes through the hide animation instead of an immediate pop, because the
			// animation's end listener performs the pop.
			animateReveal(false);
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
