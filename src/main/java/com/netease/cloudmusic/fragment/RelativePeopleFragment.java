/*
 * Shows a paged list of user profiles whose source is picked by the integer type argument.
 * loadData checks the arguments, sets the title, empty text and adapter mode, then starts
 * listView.loadData. The list's DataLoader calls fetchList, which makes one ApiClient query per
 * type, and onDataLoaded advances page and stops paging when pageValue reports no more data. page
 * and pageValue are shared by both callbacks and are reset together in shouldReload, so a reload
 * starts again from offset 0 with a fresh pageValue. updateProfile and onPause patch rows already
 * shown without fetching them again.
 */
package com.netease.cloudmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.FindAndInviteFriendActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.activity.StarUserActivity;
import com.netease.cloudmusic.adapter.PeopleAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;

public class RelativePeopleFragment extends BaseFragment {
	private PagerListView<Profile> listView;
	private View headerView;
	/**
	 * Rows per request; the offset-based queries multiply it by page - 1.
	 */
	private int pageSize = 10;
	private long userId;
	private int type;
	private long playListId;
	/**
	 * 1-based page number, incremented once per successful load in onDataLoaded; page 1 maps to
	 * offset 0 and page 3 to offset 20.
	 */
	private int page = 1;
	/**
	 * Filled in by each ApiClient call: onDataLoaded reads its has-more flag, type 1 reads its int
	 * value as the new count, type 8 reads its long value as the position to continue from, and
	 * types 5 and 6 read a two-int array from its object.
	 */
	private PageValue pageValue = new PageValue();

	@Override
	public void onPause() {
		super.onPause();
		// Clears the new count when leaving the screen so rows are redrawn without it; nothing is
		// redrawn when the count is already zero.
		final PeopleAdapter adapter = (PeopleAdapter) listView.getRealAdapter();
		if (adapter != null && adapter.getNewCount() > 0) {
			adapter.setNewCount(0);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.layout_pagelistview, container, false);
		listView = (PagerListView<Profile>) view
				.findViewById(R.id.pagerListview);

		// The header is added before setAdapter; its invite container stays hidden until loadData
		// shows it for type 4.
		headerView = inflater.inflate(R.layout.relative_people_header, null,
				false);
		listView.addHeaderView(headerView);
		headerView.findViewById(R.id.inviteFriendContainer).setVisibility(
				View.GONE);
		headerView.findViewById(R.id.findAndInviteFriendContainer).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FindAndInviteFriendActivity.start(getActivity());
					}
				});

		listView.addEmptyToast();
		bindRetryListener(listView.getEmptyToast());
		listView.addLoadingFooter();
		listView.setAdapter(new PeopleAdapter(getActivity()));
		listView.setDataLoader(new PagerListView.DataLoader<Profile>() {
			@Override
			public void onDataLoaded(PagerListView<Profile> view,
					List<Profile> data) {
				// Runs after every page; once pageValue reports no more data, paging stops, and
				// the empty toast shows if not even the first page had rows.
				if (!pageValue.isHasMore()) {
					view.markNoMoreData();
					if (view.getRealAdapter().isEmpty()) {
						view.showEmptyToast();
					}
				}
				page++;
				// For types 5 and 6 inside StarUserActivity, the two ints stored in pageValue's
				// object are passed on to inflateIntoContainer.
				if ((type == 5 || type == 6)
						&& getActivity() instanceof StarUserActivity) {
					int[] arr = (int[]) pageValue.getObject();
					((StarUserActivity) getActivity()).inflateIntoContainer(arr[0],
							arr[1]);
				}
			}

			@Override
			public List fetchList() {
				List data;
				// Types 2, 4, 5, 6 and 7 page by offset pageSize * (page - 1), so page 2 gives
				// offset 10.
				if (type == 2) {
					data = ApiClient.getInstance().getProfilesFlag(
							userId,
							pageSize,
							pageSize * (page - 1),
							false, pageValue);
				} else if (type == 1) {
					// Type 1 pages by cursor instead: the time of the last row loaded, or 0 before
					// the first page. It also stores pageValue's int value as the adapter's new
					// count.
					data = ApiClient.getInstance().getFollowedProfiles(
							userId,
							listView.getRealAdapter().getCount() == 0 ? 0
									: listView.getRealAdapter()
											.getItem(
													listView.getRealAdapter()
															.getCount() - 1)
											.getTime(), false, pageSize,
							Integer.MIN_VALUE, Integer.MIN_VALUE, pageValue);
					((PeopleAdapter) listView.getRealAdapter()).setNewCount(pageValue
							.getIntValue());
				} else if (type == 4) {
					data = ApiClient.getInstance()
							.getExternalFriends(pageSize,
									(page - 1) * pageSize, pageValue);
				} else if (type == 7
						|| type == 5
						|| type == 6) {
					// Types 7, 6 and 5 share one query, passing 4, 1 and 2 respectively as its
					// first argument.
					data = ApiClient
							.getInstance()
							.getProfiles(
									(type == 7 ? 4
											: type == 6 ? 1
													: 2), pageSize, (page - 1)
											* pageSize, pageValue);
				} else if (type == 8) {
					// Type 8 passes pageValue's long value from the previous call as the position
					// to continue from.
					data = ApiClient.getInstance().getProfilesForPair(
							userId,
							pageValue.getLongValue(), pageValue);
				} else {
					// Type 0, the only accepted type left, lists by playListId with a fixed count
					// of 20.
					data = ApiClient.getInstance().getProfileList(playListId,
							20, pageValue);
				}
				return data;
			}

			@Override
			public void onLoadError(Throwable tr) {
				// A failure replaces the list with a retry state only when nothing is shown yet;
				// if a later page fails, the rows already loaded stay.
				if (listView.getRealAdapter().isEmpty()) {
					listView.showEmptyResourceWithState(R.string.loadFailClick,
							true);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击用户
				LogWriter.logEvent("h141");
				// Taps on header rows are ignored; for other rows the item id is used as the user
				// id.
				if (position >= listView.getHeaderViewsCount()) {
					ProfileActivity.startWithUserId(getActivity(),
							parent.getItemIdAtPosition(position));
				}
			}
		});
		if (getArguments() != null) {
			reload(getArguments());
		}
		return view;
	}

	/**
	 * Applies a changed profile to the first shown row with the same user id, then stops. The
	 * alias is copied whenever either side has a non-blank alias, so a cleared alias also replaces
	 * the old one. The adapter is refreshed only if the alias or the following state changed.
	 */
	public void updateProfile(Profile profile, int followCount) {
		if (!listView.getRealAdapter().isEmpty()) {
			List<Profile> profiles = ((PeopleAdapter) listView.getRealAdapter())
					.getItems();
			boolean modified = false;
			for (Profile item : profiles) {
				if (item.getUserId() == profile.getUserId()) {
					if (StringUtils.isNotBlank(profile.getAlias())
							|| StringUtils.isNotBlank(item.getAlias())) {
						item.setAlias(profile.getAlias());
						modified = true;

					}

					if (profile.isFollowing() != item.isFollowing()) {
						item.setFollowing(profile.isFollowing());
						modified = true;
					}
					if (modified) {
						listView.getRealAdapter().notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean shouldReload(Bundle arguments) {
		// Resets paging and clears the rows before every reload, so fetchList starts again from
		// page 1 with a new pageValue; the method always returns true.
		page = 1;
		pageValue = new PageValue();
		listView.clearData();
		return true;
	}

	@Override
	public void loadData(Bundle arguments) {
		type = arguments.getInt("type");
		// Only these eight types are accepted; any other type shows an error toast and finishes
		// the activity.
		if (type == 2
				|| type == 1
				|| type == 0
				|| type == 4
				|| type == 6
				|| type == 5
				|| type == 7
				|| type == 8) {
			// Every type except 0 needs a positive userId; otherwise the activity is finished and
			// nothing loads.
			if (type != 0) {
				userId = arguments.getLong("userId");
				if (userId <= 0) {
					PlaybackDialogs.showToastRes(getActivity(),
							R.string.userCantFind);
					getActivity().finish();
					return;
				}
				if(type == 8){
					getActivity().setTitle(R.string.headerTitleDjScriber);
					listView.getEmptyToast().setText(R.string.noDjScriber);
				}
				// Type 2 falls through to the final else, which sets the own-profile mode with
				// userId as the owner.
				if (type == 1) {
					getActivity().setTitle(R.string.headerTitleFollowed);
					listView.getEmptyToast().setText(R.string.noFolloweds);
					((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_FOLLOWER);
				} else if (type == 4) {
					getActivity().setTitle(R.string.maybeKnownFriend);
					listView.getEmptyToast().setText(R.string.noResult);
					((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_EXTERNAL_FRIEND);
				} else if (type == 7) {
					listView.getEmptyToast().setText(R.string.noResult);
					((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_SUGGESTED);
				}else if(type == 5){
					listView.getEmptyToast().setText(R.string.noResult);
					((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_DJ_FOLLOWER);
				}else if(type == 6){
					listView.getEmptyToast().setText(R.string.noResult);
					((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_ACTIVITY_FRIEND);
				} else if (type == 8) {
					getActivity().setTitle(R.string.headerTitleDjScriber);
					listView.getEmptyToast().setText(R.string.noDjScriber);
				} else {
					((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_OWN_PROFILE);
					((PeopleAdapter) listView.getRealAdapter()).setOwnerId(userId);
					getActivity().setTitle(R.string.headerTitleFollowing);
					listView.getEmptyToast().setText(R.string.noFollowers);
				}
			} else {
				// Type 0 lists by playlist and needs a positive playListId instead of a userId.
				listView.getEmptyToast().setText(R.string.noSubscribers);
				playListId = arguments.getLong("playListId");
				if (playListId <= 0) {
					PlaybackDialogs.showToastRes(getActivity(),
							R.string.playListCantFind);
					getActivity().finish();
					return;
				}
				getActivity().setTitle(R.string.headerTitleSubscriber);
				((PeopleAdapter) listView.getRealAdapter()).setMode(PeopleAdapter.MODE_SEARCH_RESULT);
			}
			// Set on every load, so the invite container shows only for type 4 and is hidden again
			// when a later reload uses another type.
			headerView.findViewById(R.id.inviteFriendContainer).setVisibility(
					type == 4 ? View.VISIBLE
							: View.GONE);
			listView.loadData();
		} else {
			PlaybackDialogs.showToastRes(getActivity(), R.string.error_msg);
			getActivity().finish();
		}
	}
}
