/*
 * Shows a paged list of private-message conversation rows and keeps each row's preview, unread
 * count and status flags up to date. A data loader fetches each page from ApiClient, using the
 * last row's time as a cursor, then overrides a row's preview with a newer locally stored message
 * from PrivateMessageDao. Two local broadcast receivers, registered in onCreateView and
 * unregistered in onDestroyView, patch rows in place for blacklist changes and picture-upload
 * results, while applyMessageDetail rewrites a row from a single message detail. Tapping a row
 * opens the chat with the other party, and a long press offers delete, profile, blacklist and
 * report; delete runs DeleteMessageTask, whose result removes the row.
 */
package com.netease.cloudmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MessageActivity;
import com.netease.cloudmusic.activity.PrivateMsgDetailActivity;
import com.netease.cloudmusic.activity.ProfileActivity;
import com.netease.cloudmusic.adapter.PrivateMessageAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.dao.PrivateMessageDao;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.CommonMessage;
import com.netease.cloudmusic.meta.Event;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.PrivateMessage;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.PromotionUrl;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.module.report.AntiSpam;
import com.netease.cloudmusic.module.report.ReportDialog;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.BlacklistTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.List;

public class PrivateMessageListFragment extends PagerListFragment<PrivateMessage> {
	/**
	 * Created in onCreateView; onDestroy removes any callbacks and messages still queued on it.
	 */
	private Handler handler;

	/**
	 * Finds the first row whose sender id equals the "user_id" extra (0 when absent) and updates
	 * only that row's blacklist flag; it does not refresh the list itself.
	 */
	private BroadcastReceiver blacklistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			long userId = intent.getLongExtra("user_id", 0);
			List<PrivateMessage> list = listView.getRealAdapter().getItems();
			for (PrivateMessage pm : list) {
				Profile user = pm.getFromUser();
				if (user.getUserId() == userId) {
					// An action_type of 1 sets the flag; 0, a missing extra or any other value
					// clears it.
					user.setInBlacklist(intent.getIntExtra("action_type", 0) == 1 ? true : false);
					break;
				}
			}
		}
	};
	
	/**
	 * Acts only when upload_state is 6 and a detail is attached, and updates every row whose
	 * sender id equals the detail's recipient id, refreshing once per match.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			PrivateMessageDetail detail = (PrivateMessageDetail) intent
					.getSerializableExtra("update_list");
			int state = intent.getIntExtra("upload_state", -1);
			if (state == 6
					&& detail != null) {
				List<PrivateMessage> msgList = adapter.getItems();
				for (PrivateMessage message : msgList) {
					if (message.getFromUser().getUserId() == detail.getToUser()
							.getUserId()) {
						message.setStatusSending(false);
						// An id of -2 marks the upload as failed; any other id clears the failure
						// flag, and the sending flag is cleared in both cases.
						if (detail.getId() == -2L) {
							message.setSendFailed(true);
						} else {
							message.setSendFailed(false);
							message.setStatusSending(false);
						}
						refreshIfVisible();
					}

				}
			}
		}
	};

	/**
	 * Does nothing when the adapter, the detail or either of its users is null, or when the list
	 * is empty. It matches the first row whose two user ids equal the detail's in either
	 * direction, so a row from 10 to 20 matches a detail from 20 to 10 as well as one from 10 to
	 * 20.
	 */
	public void applyMessageDetail(final PrivateMessageDetail detail,
			boolean putFirst) {
		if (adapter == null || detail == null || detail.getFromUser() == null
				|| detail.getToUser() == null) {
			return;
		}
		List<PrivateMessage> dataList = getDataList();
		if (dataList == null || dataList.size() == 0)
			return;

		PrivateMessage target = null;
		for (int i = 0; i < dataList.size(); i++) {
			PrivateMessage candidate = dataList.get(i);
			Profile localFromUser = candidate.getFromUser();
			Profile localToUser = candidate.getToUser();
			Profile fromUser = detail.getFromUser();
			Profile toUser = detail.getToUser();
			if ((localFromUser.getUserId() == fromUser.getUserId() && localToUser
					.getUserId() == toUser.getUserId())
					|| (localFromUser.getUserId() == toUser.getUserId() && localToUser
							.getUserId() == fromUser.getUserId())) {
				target = candidate;
				break;
			}
		}

		// With no match, no row changes and putFirst is ignored, but the list is still refreshed.
		if (target != null) {
			// special id: show an empty entry stamped with the current time
			if(detail.getId() == Long.MIN_VALUE) {
				target.setLastMsgType(6);
				target.setLastMsgContent("");
				target.setSendFailed(false);
				target.setStatusSending(false);
				target.setLastMsgTime(System.currentTimeMillis());
				refreshIfVisible();
				// Returns before the reordering step, so putFirst has no effect for this id.
				return;
			}
			// The type picks which object setter to call and how to build the preview; content
			// starts as the detail's raw text and stays that way for types 15, 16, 20, 21, 22, 23
			// and unknown types.
			int type = detail.getType();
			target.setLastMsgType(type);
			String content = detail.getMsgContent();

			switch (type) {
			case 1:
			case 14:
			case 17:
				target.setMusicInfo((MusicInfo) detail.getMsgObject());
				// Each object case casts getMsgObject to the type for that case, so a mismatched
				// object throws ClassCastException. The preview is the label plus "-" and the
				// name, for example label "-" "Song A", or just the label when the object is null.
				content = getString(R.string.music)
						+ (detail.getMsgObject() != null ? "-"
								+ ((MusicInfo) detail.getMsgObject())
										.getMusicName() : "");
				break;
			case 5:
			case 18:
				target.setProgram((Program) detail.getMsgObject());
				content = getString(R.string.djprogram)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Program) detail.getMsgObject()).getName()
								: "");
				break;
			case 4:
				target.setPlaylist((PlayList) detail.getMsgObject());
				content = getString(R.string.playlist)
						+ (detail.getMsgObject() != null ? "-"
								+ ((PlayList) detail.getMsgObject()).getName()
								: "");
				break;
			case 2:
				target.setAlbum((Album) detail.getMsgObject());
				content = getString(R.string.album)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Album) detail.getMsgObject()).getName()
								: "");
				break;
			case 7:
				target.setMv((MV) detail.getMsgObject());
				content = getString(R.string.mv)
						+ (detail.getMsgObject() != null ? "-"
								+ ((MV) detail.getMsgObject()).getName() : "");
				break;
			case 3:
				target.setArtist((Artist) detail.getMsgObject());
				content = getString(R.string.artist)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Artist) detail.getMsgObject()).getName()
								: "");
				break;
			case 11:
				target.setEvent((Event) detail.getMsgObject());
				content = getString(R.string.event)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Event) detail.getMsgObject()).getTitle()
								: "");
				break;
			case 8:
			case 19:
				target.setSubject((Subject) detail.getMsgObject());
				content = getString(R.string.subject)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Subject) detail.getMsgObject())
										.getSubjectTitle() : "");
				break;
			case 16:
			case 20:
			case 21: {
				break;
			}

			case 10:
				target.setShareUser((Profile) detail.getMsgObject());
				content = getString(R.string.profile)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Profile) detail.getMsgObject()).getNickname()
								: "");
				break;
			case 13:
				target.setRadio((Radio) detail.getMsgObject());
				content = getString(R.string.privateMsgRadio)
						+ (detail.getMsgObject() != null ? "-"
								+ ((Radio) detail.getMsgObject()).getName()
								: "");
				break;
			case 15:
				target.setComment((Comment) detail.getMsgObject());
				break;
			case 12:
				target.setPromotionUrl((PromotionUrl) detail.getMsgObject());
				PromotionUrl pu = target.getPromotionUrl();
				// The promotion text is put before the raw content, with an empty prefix when no
				// promotion object is set.
				content = (pu != null ? pu.getText() : "")
						+ detail.getMsgContent();
				break;
			case 22:
				target.setMsgConcert((ConcertInfo) detail.getMsgObject());
				break;
			case 23:
				target.setCommonMessage((CommonMessage) detail.getMsgObject());
				break;
			default:
				break;
			}

			// Status comes from the id: -2 means failed and -3 means still sending, so an id of -3
			// gives sending true and failed false, and any other id clears both flags.
			target.setSendFailed(detail.getId() == -2L);
			target.setStatusSending(detail.getId() == -3L);
			target.setLastMsgContent(content);
			target.setLastMsgTime(detail.getTime());
		}
		// Moves the matched row to index 0 of the list returned by getDataList by removing it
		// first, so the row is not duplicated.
		if (putFirst && target != null) {
			dataList.remove(target);
			dataList.add(0,target);
		}
		refreshIfVisible();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container,
				savedInstanceState);
		handler = new Handler();

		// Uses listView right after super.onCreateView, so the base class must have created it by
		// then.
		adapter = new PrivateMessageAdapter(getActivity());
		listView.setAdapter(adapter);

		listView.setDataLoader(new PagerListView.DataLoader<PrivateMessage>() {
			@Override
			public List<PrivateMessage> fetchList() {
				// The cursor is -1 on the first load or when the list is empty; otherwise it is
				// the lastMsgTime of the last row already shown, so each page continues from
				// there.
				long time = -1;
				List<PrivateMessage> dataList = getDataList();

				if (dataList != null && dataList.size() > 0
						&& !listView.isFirstLoad()) {
					time = dataList.get(dataList.size() - 1).getLastMsgTime();
				}
				Log.e("PrivateMsgListFragment", "time = "+time);
				List<PrivateMessage> list = ApiClient.getInstance().getPrivateMessageList(
						time, pageSize, pageValue);
				// Rows missing either user stay in the returned list but skip the merge. For the
				// others, if the newest locally stored message for the pair is newer than the
				// server's time, it replaces the preview with the object cleared and the row
				// marked as a failed send.
				for (PrivateMessage mPrivateMessage : list) {
					if (mPrivateMessage == null
							|| mPrivateMessage.getToUser() == null
							|| mPrivateMessage.getFromUser() == null) {
						continue;
					}
					List<PrivateMessageDetail> detailList = PrivateMessageDao
							.getInstance().queryMessages(
									mPrivateMessage.getToUser().getUserId(),
									mPrivateMessage.getFromUser().getUserId());
					if (!detailList.isEmpty()) {
						PrivateMessageDetail privateMessageDetail = detailList
								.get(detailList.size() - 1);
						if (mPrivateMessage.getLastMsgTime() < privateMessageDetail
								.getTime()) {
							mPrivateMessage.setLastMsgType(privateMessageDetail
									.getType());
							mPrivateMessage
									.setLastMsgContent(privateMessageDetail
											.getMsgContent());
							mPrivateMessage.setLastMsgObject(null);
							mPrivateMessage
									.setLastMsgTime(privateMessageDetail
											.getTime());
							mPrivateMessage.setSendFailed(true);
						}

					}

				}
				return list;
			}

			@Override
			public void onDataLoaded(PagerListView<PrivateMessage> pagerListView,
					List<PrivateMessage> dataList) {
				// Passes the text resource the base class is given for an empty result.
				PrivateMessageListFragment.this.onDataLoaded(pagerListView,
						dataList, R.string.privatemsg_no_content);
			}

			@Override
			public void onLoadError(Throwable t) {
				PrivateMessageListFragment.this.onLoadError(t);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Headers occupy positions 0 to count-1, so with one header, position 0 is ignored
				// and position 1 is the first row.
				if ((position + 1) <= listView.getHeaderViewsCount()) // position
																		// is
																		// header
					return;

				LogWriter.logEvent("f121");
				PrivateMessage pmTemp = (PrivateMessage) parent.getItemAtPosition(position);
				if (pmTemp != null) {
					Profile from = pmTemp.getFromUser();
					Profile to = pmTemp.getToUser();
					Profile mine = SessionManager.getInstance().getProfile();
					// The chat opens with whichever user is not the current account: the recipient
					// when we sent the last message, otherwise the sender. With no session nothing
					// opens, but the unread count below is still cleared.
					if (null != mine) {
						if (from != null && from.getUserId() == mine.getUserId()) {
							if (to != null)
								PrivateMsgDetailActivity.startForResult(getActivity(), to,
										1);
						} else {
							if (from != null)
								PrivateMsgDetailActivity.startForResult(getActivity(), from,
										1);
						}
					}
					clearNewMessageCount(pmTemp);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses the same header test inverted, and the method returns true even for
				// headers, so every long press is consumed.
				if ((position + 1) > listView.getHeaderViewsCount()) {
					final PrivateMessage pmTemp = (PrivateMessage) parent.getItemAtPosition(position);
					if (pmTemp != null) {
						Profile from = pmTemp.getFromUser();
						Profile to = pmTemp.getToUser();
						Profile mine = SessionManager.getInstance().getProfile();
						Profile profileTemp = null;
						if (null != mine) {
							if (from != null && from.getUserId() == mine.getUserId()) {
								profileTemp = to;
							} else {
								profileTemp = from;
							}
						}
						final Profile profile = profileTemp;
						if (profile != null) {
                            final int[] choiceList = new int[]{R.string.privatemsg_delete,
                                    R.string.gotoProfilePage,
                                    R.string.addToBlacklist,
                                    R.string.report};
                            final int[] fewerChoiceList = new int[]{R.string.privatemsg_delete,
                                    R.string.gotoProfilePage};
							// Whitelisted users get only the first two choices, so positions 2 and
							// 3 can occur only with the full list; position indexes whichever
							// array is shown.
							DialogHelper.showListDialog(getActivity(),null,
									AntiSpam.isWhitelisted(profile.getUserId()) ? fewerChoiceList : choiceList,
									null,-1,new ChoiceListAdapter.ItemSelectListener(){
										@Override
										public void onItemSelected(MaterialDialog dialog, View v, int position, CharSequence text) {
											super.onItemSelected(dialog, v, position, text);
											if (position == 0) {

												DialogHelper.showConfirmDialog(
														getActivity(),
														R.string.privatemsg_confirm_etele,
														R.string.delete,
														new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																if (NeteaseMusicUtils.isNotLoggedIn()) {
																	LoginActivity.start(getActivity());
																} else {

																	// The local conversation is deleted as soon as the
																	// user confirms, before and regardless of the server
																	// result, which only decides whether the row is
																	// removed.
																	PrivateMessageDao.getInstance().deleteConversation(
																			pmTemp.getToUser().getUserId(),
																			pmTemp.getFromUser().getUserId());
																	new DeleteMessageTask(getActivity(),
																			pmTemp).executeTask(new Long[]{profile
																					.getUserId()});
																}
															}
														});
											} else if (position == 1) {
												ProfileActivity.start(
														PrivateMessageListFragment.this.getActivity(),
														profile);
											} else if (position == 2) {
												LogWriter.logEvent("n182");
												// add to black list
												if (NeteaseMusicUtils.isNotLoggedIn()) {
													LoginActivity.start(getActivity());
												} else {
													new BlacklistTask(PrivateMessageListFragment.this
															.getActivity(), 1,
															true, null).executeTask(new Long[]{profile.getUserId()});
												}
											} else if (position == 3) {
												if (NeteaseMusicUtils.isNotLoggedIn()) {
													LoginActivity.start(getActivity());
												} else {
													ReportDialog.reportCollection(getActivity(), profile.getUserId());
												}
											}
										}
									});
						}
					}
				}

				return true;
			}
		});
		// Registered on every view creation and unregistered in onDestroyView, so the
		// registrations stay paired with the view's lifetime.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(blacklistReceiver,
						new IntentFilter("com.netease.cloudmusic.action.BLACKLIST_CHANGE"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(uploadReceiver,
						new IntentFilter(
								"com.netease.cloudmusic.action.UPLOAD_PRIVATE_MESSAGE_PICTURE"));
		// When arguments are present, loading starts from them through reload.
		if (getArguments() != null) {
			reload(getArguments());
		}
		return contentView;
	}

	/**
	 * Subtracts this row's unread count from the global "pushNewAll" total, clamped at 0: 5 minus
	 * 2 leaves 3, and 5 minus 7 leaves 0. When that push message exists the host activity is cast
	 * to MessageActivity, so the fragment must live there. The row's count is zeroed and the list
	 * refreshed even when no push message is stored.
	 */
	private void clearNewMessageCount(PrivateMessage pm) {
		if (pm != null) {
			int newMsgCount = pm.getNewMsgCount();
			PushMessage pushMessage = (PushMessage) SessionManager.getInstance().get(
					"pushNewAll");
			if (pushMessage != null) {
				int oldPm = pushMessage.getMsg();
				pushMessage.setMsg((oldPm - newMsgCount) > 0 ? (oldPm - newMsgCount) : 0);
				((MessageActivity) getActivity()).refreshMsgBadge();
				DeviceUtils.notifyPush(getActivity(), pushMessage);
			}
			pm.setNewMsgCount(0);
			refreshIfVisible();
		}
	}

	@Override
	public void refresh() {
		// Only delegates to the base class.
		super.refresh();
	}

	@Override
	public void onDestroyView() {
		// The receivers are unregistered before super.onDestroyView, matching their registration
		// in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				blacklistReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				uploadReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and drops every pending callback and message for this
		// handler.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Deletes one conversation on the server in the background, keeping the row object it was
	 * built with so a successful result can remove exactly that row.
	 */
	class DeleteMessageTask extends NeteaseAsyncTask {

		private PrivateMessage message = null;

		@Override
		protected void realOnPostExecute(Object result) {
			onDeleteResult((Boolean) result);
		}

		@Override
		protected Object realDoInBackground(Object[] params) {
			return deleteInBackground((Long[]) params);
		}

		public DeleteMessageTask(Context c, PrivateMessage message) {
			super(c, "");
			this.message = message;
		}

		/**
		 * Only the first id is used; callers pass the other party's user id.
		 */
		protected Boolean deleteInBackground(Long... params) {
			return ApiClient.getInstance().deletePrivateMessages(params[0]);
		}

		protected void onDeleteResult(Boolean result) {

			// On success the row is removed from the adapter's items and the refresh comes from
			// clearNewMessageCount; the empty text is shown once no rows remain. On failure the
			// row stays and a toast is shown.
			if (result) {

				((PrivateMessageAdapter) listView.getRealAdapter()).getItems()
						.remove(message);
				clearNewMessageCount(message);
				if (getDataCount() == 0) {
					listView.showEmptyResource(R.string.privatemsg_no_content);
				}
			} else {// fail
				PlaybackDialogs.showToastRes(getActivity(),
						R.string.privatemsg_delete_failed);
			}
		}
	}
}
