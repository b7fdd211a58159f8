/*
 * Drives a screen for recording a spoken program, with optional background tracks mixed in by
 * ProgramRecorder. Tracks come from a chooser fragment through addMusic and become RecordItem rows
 * in MusicListAdapter. Tapping a row hands the item to the recorder, and a once-per-second
 * runnable on handler redraws that row's progress. RecordView's clip listener switches the screen
 * between recording and clipping modes. Download broadcasts update row states and keep the record,
 * clip and finish controls disabled until every row is downloaded. Volume moves between the system
 * music stream index and a 0–1 fraction, which is stored in ProgramRecorder's static voice and BGM
 * volumes.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.adapter.BaseListAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.ChooseMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.module.recorder.ProgramRecorder;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.service.download.DownloadJobState;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.NeteaseMusicViewFlipper;
import com.netease.cloudmusic.ui.NeteaseMusicViewPager;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.RecordView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.HashSet;
import java.util.List;

/**
 * The activity keeps two handlers. handler only carries the per-second refresh for the playing
 * row, so cancelPendingCallbacks can clear it wholesale. delayHandler carries volume-panel hiding,
 * record-button callbacks and other deferred work that must survive that clear.
 */
public class RecordProgramActivty extends BaseActivity implements View.OnClickListener {
	/**
	 * Set through setVolumeListener. updateVolumeUi calls it with the current stream volume as a
	 * 0–1 fraction, and only when the change counts as a user action.
	 */
	public interface VolumeListener {
		public void onVolumeChanged(float volumePercentage);
	}

	/**
	 * Passed to ProgramRecorder.toggleRecording. start decides which record-button art and hint
	 * text are shown.
	 */
	public interface RecordingListener {
		public void onRecordingChanged(boolean start);
	}

	/**
	 * One background-track entry. index is an activity-wide sequence number used to match items
	 * across the adapter and recorder flags, because list positions shift when rows are removed.
	 * playPosition is the resume point taken from the recorder's decoded progress.
	 * downloadProgress is kept on the duration scale, not as a percent.
	 */
	public static class RecordItem {
		public LocalMusicInfo musicInfo;

		public int index;
		public int playPosition;
		public int downloadProgress = 0;

		/**
		 * 2: 已下载, 3: 下载失败, 4: 下载中
		 */
		public int state = 2;

		/**
		 * state keeps its field default of 2; addMusic overrides it for online tracks that have no
		 * local file.
		 */
		public RecordItem(LocalMusicInfo item, int playedPosition) {
			musicInfo = item;
			playPosition = playedPosition;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * playingPosition is the list position of the highlighted row, or -1 when nothing plays. It is
	 * a position, not an index, so it has to be reset whenever rows are removed.
	 */
	class MusicListAdapter extends BaseListAdapter<RecordItem> {
		public MusicListAdapter(Context context) {
			super(context);
		}

		private int playingPosition = -1;

		/**
		 * Refreshes only when a highlight existed, so the repeated calls from stopRecordingUi do
		 * not redraw the list.
		 */
		public void clearSelection() {
			if (playingPosition != -1) {
				playingPosition = -1;
				notifyDataSetChanged();
			}
		}

		/**
		 * Matches on RecordItem.index rather than identity, so a copy rebuilt from a recorder flag
		 * still finds its row. If no row matches, the old highlight is left as it was.
		 */
		public void highlightItem(RecordItem semp) {
			for (int i = 0; i < getCount(); i++) {
				RecordItem item = getItem(i);
				if (item.index == semp.index) {
					playingPosition = i;
					notifyDataSetChanged();
					break;
				}
			}
		}

		/**
		 * Pauses the shared player, hands the item to the recorder as the active track, then
		 * highlights it so bind starts the refresh loop for that row.
		 */
		public void addSegmentItem(RecordItem item) {
			startPlayService();
			addSegment(item);
			highlightItem(item);
		}

		/**
		 * Linear search by sequence index. It returns null for a deleted item, and callers then
		 * either skip it or re-add it.
		 */
		public RecordItem findItemByIndex(int index) {
			for (RecordItem item : getItems()) {
				if (item.index == index) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Every row reports id 0, so the list cannot rely on stable ids.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Both overrides route through the refresh variants, so every add or remove path also
		 * resizes the list.
		 */
		@Override
		public void removeItem(RecordItem _item) {
			removeItemAndRefresh(_item);
		}
		@Override
		public void addItem(RecordItem _item) {
			addItemAndRefresh(_item);
		}
		public void addItemAndRefresh(final RecordItem item) {
			super.addItem(item);
			updateListHeight();
		}

		public void removeItemAndRefresh(RecordItem item) {
			super.removeItem(item);
			updateListHeight();
		}

		/**
		 * Sizes the list to fit its rows but no taller than the space left after the status bar,
		 * action bar, record view, operation bar, its bottom margin and one spare row. For
		 * example, with 100-pixel rows and 3 items the list is 300 pixels tall whenever maxHeight
		 * exceeds 300; otherwise it is capped at maxHeight and scrolls.
		 */
		private void updateListHeight() {
			int itemHeight = getResources().getDimensionPixelSize(R.dimen.recordProgramListItemHeigth);

			int maxHeight = getResources().getDisplayMetrics().heightPixels - NeteaseMusicUtils.getStatusBarHeight(context)
					- NeteaseMusicUtils.getActionBarHeight(context)
					- getResources().getDimensionPixelSize(R.dimen.recordProgramViewHeight)
					- getResources().getDimensionPixelSize(R.dimen.recordProgramOpHeight)
					- getResources().getDimensionPixelSize(R.dimen.recordProgramOpMarginBottom) - itemHeight;
			// On screens at most 1152 pixels wide, the navigation bar height is also taken off,
			// but only on Flyme.
			if (getResources().getDisplayMetrics().widthPixels <= 1152) {
				maxHeight -= DeviceUtils.isFlyme() ? NeteaseMusicUtils.getNavigationBarHeight(context) : 0;
			}
			// Changes the existing layout params in place; the new height applies when the list is
			// next laid out.
			if (maxHeight > this.getCount() * itemHeight) {
				bgmList.getLayoutParams().height = this.getCount() * itemHeight;
			} else {
				bgmList.getLayoutParams().height = maxHeight;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			// A recycled view without a holder tag is replaced, so every row view used here
			// carries an ItemViewHolder.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = LayoutInflater.from(context).inflate(R.layout.music_item_recordprogram_select, null);
				holder = new ItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.bind(position);
			return convertView;
		}

		/**
		 * Only changes the UI: it stops the row refresh and drops the highlight. Callers tell the
		 * recorder separately, as the row click handler does with reinsertSegment.
		 */
		public void stopPlaying(boolean showError) {
			handler.removeCallbacksAndMessages(null);
			this.playingPosition = -1;
			notifyDataSetChanged();
			if (showError) {
				PlaybackDialogs.showToastResId(R.string.playMusicFail);
			}
		}

		/**
		 * Caches a row's child views. bind fills them for one position and installs fresh click
		 * listeners that capture that position and item.
		 */
		class ItemViewHolder {
			private TextView playIconText;
			private ImageView deleteIcon;
			private TextView songNameText;
			private TextView songTimeText;
			private ProgressBar progressBar;

			public ItemViewHolder(View convertView) {
				playIconText = (TextView) convertView.findViewById(R.id.playIcon);
				deleteIcon = (ImageView) convertView.findViewById(R.id.deleteIcon);
				songNameText = (TextView) convertView.findViewById(R.id.songName);
				songTimeText = (TextView) convertView.findViewById(R.id.songPlayTime);
				progressBar = (ProgressBar) convertView.findViewById(R.id.playProgressBar);
				// The selector backgrounds are picked once per inflated view, so a theme change
				// needs new views.
				playIconText.setBackgroundResource(NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ? R.drawable.list_selector_night
						: R.drawable.list_selector);
				deleteIcon.setBackgroundResource(!NeteaseMusicApplication.getInstance().getThemeManager().isNightTheme() ? R.drawable.list_selector
						: R.drawable.list_selector_night);
			}

			/**
			 * Renders a row by item.state. State 4 shows the download percent and disables the
			 * button. State 2 shows the duration and a play or pause icon. Any other value shows a
			 * retry text. The playing row also schedules the per-second refresh.
			 */
			public void bind(final int position) {
				final RecordItem item = MusicListAdapter.this.getItem(position);
				final LocalMusicInfo musicInfo = item.musicInfo;

				String songDesc = musicInfo.getMusicName() + " - " + musicInfo.getSingerName();
				SpannableString spannedSongName = new SpannableString(songDesc);
				// Greys the text from the dash onward. With name "Song" and singer "Ann", the text
				// "Song - Ann" is coloured from offset 5 to 10.
				spannedSongName.setSpan(new ForegroundColorSpan(0xff666666),
						musicInfo.getMusicName().length() + 1, 
						songDesc.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				songNameText.setText(spannedSongName);
				deleteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("g516");
						DialogHelper.showMessageDialog(context, Integer.valueOf(R.string.delMusicConfirm),
								Integer.valueOf(R.string.delete), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Deleting does nothing while the recorder is busy, even
										// after the dialog is confirmed.
										if (recordManager.isBusy()) {
											return;
										}

										// The row is removed first. If it was the playing row, its
										// refresh is cancelled before the highlight is cleared and
										// the recorder is asked to drop the segment. Any removal
										// clears playingPosition, because the positions after the
										// deleted row shift.
										removeItemAndRefresh(item);
										if (position == playingPosition) {
											cancelPendingCallbacks();
										}
										playingPosition = -1;
										removeSegment(item);

										// 没下载完成
										if (item.state != 2) {
											// Removing the last undownloaded row can unblock the
											// controls that addMusic disabled. Clip and finish are
											// re-enabled only if something has already been
											// recorded.
											if (allItemsDownloaded()) {
												if (recordManager.hasRecorded()) {
													getRecordView().setClipEnabled(true);
													finishRecordText.setEnabled(true);
												}
												recordVoiceButton.setEnabled(true);
												notifyDataSetChanged();
											}
											// The pending download for this track is cancelled by
											// its music id.
											HashSet<Long> ids = new HashSet<Long>();
											ids.add(item.musicInfo.getId());
											DownloadService.cancelDownloads(context, ids);
										}
									}

								});
					}
				});
				// The bar maximum is the track duration, and downloadProgress uses the same scale,
				// so the percent below is progress over duration. For example, a download at 300
				// of 1000 for a 200000 ms track stores 60000, which shows as 60000*100/200000 =
				// 30%.
				progressBar.setMax(musicInfo.getDuration());
				progressBar.setProgress(item.playPosition);
				progressBar.setTag(Integer.valueOf(position));
				// Playing is judged by list position, so a row shows as playing only while
				// playingPosition still matches its current position.
				final boolean playing = (playingPosition == position);
				if (item.state == 4) {
					playIconText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					playIconText.setPadding(0, 0, NeteaseMusicUtils.dpToPx(10), 0);
					playIconText.setText(MusicListAdapter.this.getString2(R.string.bgmDownloading) + item.downloadProgress * 100 / progressBar.getMax() + "%");
					playIconText.setEnabled(false);
					playIconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				} else if (item.state == 2) {
					playIconText.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							playing ? getResources().getDrawable(R.drawable.recording_search_pause) : NeteaseMusicUtils
									.createSelectorDrawable(MusicListAdapter.this.context, R.drawable.recording_search_play, -1, -1, R.drawable.recording_search_play),
							null);
					playIconText.setPadding(0, 0, NeteaseMusicUtils.dpToPx(16), 0);
					// Duration is in milliseconds: 125000 ms gives 125 seconds, shown as
					// "(02:05)".
					int totalSeconds = musicInfo.getDuration() / 1000;
					int minutes = totalSeconds / 60;
					int seconds = totalSeconds % 60;
					songTimeText.setText(String.format("(%02d:%02d)", minutes, seconds));
					// Play is available only outside clip mode and once every listed track is
					// downloaded, so one pending download locks all rows.
					playIconText.setEnabled((!RecordProgramActivty.this.getRecordView().isClipped() && allItemsDownloaded()));
					playIconText.setText("");
				} else {
					playIconText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					playIconText.setPadding(0, 0, NeteaseMusicUtils.dpToPx(10), 0);
					playIconText.setText(R.string.cacheMusicFail);
					playIconText.setEnabled(true);
					playIconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				}

				// In night theme the bar drawable is swapped and the right-hand icon is tinted.
				if (nightMode) {
					progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.recordprogram_seekbar_night));
					ThemeUtils.tintDrawable(playIconText.getCompoundDrawables()[2], getResources().getColor(R.color.nightY6));
				}
				if (playing) {
					// Clearing earlier callbacks before posting keeps a single refresh loop
					// running, even when several binds mark a row as playing.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean found = false;
							TextView songTime = null;
							ProgressBar progressBar = null;

							// Finds the live row through the position tag on each progress bar
							// instead of keeping a view reference, because the original view may
							// have been recycled. If no visible row matches, the loop ends without
							// rescheduling.
							for (int i = 0; i < bgmList.getChildCount(); ++i) {
								ItemViewHolder holder = (ItemViewHolder) bgmList.getChildAt(i).getTag();
								ProgressBar iteratedBar = holder.progressBar;
								if (iteratedBar.getTag() != null && ((Integer) iteratedBar.getTag() == playingPosition)) {
									found = true;
									songTime = holder.songTimeText;
									progressBar = iteratedBar;
									break;
								}
							}

							if (found) {
								// 录音管理器忙时暂停更新
								if (recordManager.isBusy()) {
									// Keeps polling every second, so updates resume once the
									// recorder is free.
									handler.postDelayed(this, 1000);
								} else {
									progressBar.setMax(musicInfo.getDuration());
									int playing = getCurrentPosition();
									progressBar.setProgress(playing);
									// Shows the remaining time: a 200000 ms track at position
									// 65000 leaves 135000 ms, displayed as "(-02:15)".
									playing = musicInfo.getDuration() - playing;
									int minutes = playing / 1000 / 60;
									int seconds = playing / 1000 % 60;
									songTime.setText(String.format("(-%02d:%02d)", minutes, seconds));
									// The last shown position is saved into the item, so a rebind
									// or a later play resumes from it.
									item.playPosition = progressBar.getProgress();
									handler.postDelayed(this, 1000);
								}
							}
						}
					}, 1000);
				}
				playIconText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A download is in progress, so taps are ignored.
						if (item.state == 4) {
							return;
						}
						// The download failed, so a tap retries it unless the network check blocks
						// it.
						if (item.state == 3) {
							if (!PlaybackDialogs.checkNetworkBlocked(context)) {
								DownloadService.download(context, item.musicInfo);
							}
							return;
						}
						// Any play or stop tap re-enables finish and clip and cancels the refresh
						// loop before the two cases split.
						int lastPlayPosition = playingPosition;
						finishRecordText.setEnabled(true);
						getRecordView().setClipEnabled(true);
						cancelPendingCallbacks();
						if (lastPlayPosition == position) { // 点停止播放
							if (recordManager.isBusy()) {
								return;
							}

							stopPlaying(false);
							// The stop position is read after stopPlaying, then reinsertSegment
							// toggles the track on the recorder side.
							item.playPosition = getCurrentPosition();
							reinsertSegment(item);
							return;
						}

						// 点播放
						if (recordManager.isBusy()) {
							return;
						}
						// When switching tracks, the previous row keeps its decoded position so it
						// can resume later.
						if (lastPlayPosition != -1) {
							RecordItem lastItem = MusicListAdapter.this.getItem(lastPlayPosition);
							if (lastItem != null) {
								lastItem.playPosition = getCurrentPosition();
							}
						}
						// addSegmentItem highlights the new row, which makes bind start its
						// refresh loop.
						addSegmentItem(item);
					}
				});
			}
		}
	}

	/**
	 * Source of every volume read and write; only STREAM_MUSIC is used.
	 */
	private AudioManager audioManager;
	private ProgramRecorder recordManager;
	private Handler delayHandler = new Handler();
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
	private VolumeListener volumeListener;
	/**
	 * Read once in onCreate; row binding and the clip buttons depend on it afterwards.
	 */
	private boolean nightMode = false;

	/**
	 * Listens on the local broadcast manager for download events. Only jobs of type 1 are handled,
	 * and they are matched by music id against every list item, so duplicate rows of one track all
	 * update.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.netease.cloudmusic.action.DOWNLOAD_PROGRESS_CHANGE")) {
				// 更新进度
				long id = intent.getLongExtra("job_id", -1);
				int type = intent.getIntExtra("job_type", -1);
				long progress = intent.getLongExtra("progress", 0);
				long max = intent.getLongExtra("max", 0);
				boolean needToFresh = false;
				if (type == 1) {
					for (RecordItem item : bgmAdapter.getItems()) {
						if (item.musicInfo.getId() == id) {
							item.state = 4;
							// Scales the byte progress to the track duration so that bind can
							// divide by the bar maximum.
							item.downloadProgress = (int) (1.0f * progress * item.musicInfo.getDuration() / max);
							needToFresh = true;
						}
					}
					if (needToFresh) {
						bgmAdapter.notifyDataSetChanged();
					}
				}
			} else if (intent.getAction().equals("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE")) {
				int type = intent.getIntExtra("job_type", -1);
				// The job state is decoded from a packed long, and only its first component is
				// used.
				int state = DownloadJobState.decodeState(intent.getLongExtra("job_state", DownloadJobState.DEFAULT_STATE)).first;
				long id = intent.getLongExtra("job_id", -1);
				boolean needToFresh = false;
				if (type == 1) {
					for (RecordItem item : bgmAdapter.getItems()) {
						if (item.musicInfo.getId() == id) {
							if (state == 2) { // 下载成功
								item.downloadProgress = 0;
								item.state = 2;
								// Even on success, the item falls back to state 3 if the download
								// manager returns no local file; otherwise it takes that file's
								// path.
								LocalMusicInfo localMusic = NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadedMusic(id);
								if (localMusic == null) {
									item.state = 3;
								} else {
									item.musicInfo.setFilePath(localMusic.getFilePath());
								}
							} else if (state == 4) {
								// nop;
							} else { // 出错
								item.state = 3;
							}
							needToFresh = true;
						}
					}
					// Checks the broadcast state rather than whether any item matched. Controls
					// come back only when no row is left undownloaded.
					if (state == 2 && allItemsDownloaded()) {
						if (recordManager.hasRecorded()) {
							getRecordView().setClipEnabled(true);
							finishRecordText.setEnabled(true);
						}
						recordVoiceButton.setEnabled(true);
					}
					if (needToFresh) {
						bgmAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Returns true for an empty list, so having no background tracks never blocks recording.
	 */
	private boolean allItemsDownloaded() {
		for (RecordItem item : bgmAdapter.getItems()) {
			if (item.state != 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A state of 0 turns the speaker on and any other value turns it off. Broadcasts without a
	 * state extra are ignored.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", 0);
				boolean speaker = true;
				if (state == 0) {
					speaker = true;
				} else {
					speaker = false;
				}
				recordManager.setSpeakerOn(speaker);
			}
		}
	}

	/**
	 * Fraction restored by resetVolume and overwritten by syncVolume while in clip mode. Being
	 * static, it outlives the activity instance.
	 */
	static public float savedVolume = 0.8f;

	// Recording UI
	private Handler handler = new Handler();
	private View bgmVolumeText;
	private View bottomContainer;
	private ImageView recordAnimView;
	private ImageView recordVoiceButton;
	private ImageView adjustVolumeButton;
	private TextView completeClipText;
	private TextView pauseClipText;
	private TextView cancelClipText;
	private TextView finishRecordText;
	private TextView addBgmText;
	private TextView recordHintText;
	private SeekBar volumeSeekBar;
	private PagerListView<RecordItem> bgmList;
	private MusicListAdapter bgmAdapter;
	private NeteaseMusicViewFlipper opFlipper;
	private NeteaseMusicViewFlipper volumeFlipper;

	/**
	 * Collapses the volume panel only while it still shows child 1, so a panel closed by hand
	 * stays closed.
	 */
	private Runnable hideVolumeTask = new Runnable() {
		@Override
		public void run() {
			if (volumeFlipper.getDisplayedChild() == 1) {
				volumeFlipper.setInAnimation(HeightAnimations.loadAnimation(RecordProgramActivty.this, R.anim.push_down_in));
				volumeFlipper.setOutAnimation(HeightAnimations.loadAnimation(RecordProgramActivty.this, R.anim.push_down_out));
				volumeFlipper.showNext();
			}
		}
	};

	/**
	 * Blocks a second record tap until the recorder's callback arrives; only that callback clears
	 * it.
	 */
	private boolean recordingBusy = false;

	public AudioManager getAudioManager() {
		return audioManager;
	}

	/**
	 * Single handler for the controls registered in onCreate; each case logs its event code first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recordVoice:
			LogWriter.logEvent("g512");
			if (recordingBusy) {
				PlaybackDialogs.showToastResId(R.string.recordingVoiceWait);
				break;
			}
			// The hint switches to the wait text at once, and updateRecordButton replaces it when
			// the callback fires.
			recordHintText.setText(R.string.recordingVoiceWait);
			recordingBusy = true;
			recordManager.toggleRecording(new RecordingListener() {
				@Override
				public void onRecordingChanged(final boolean start) {
					// Posting to delayHandler, which was created on the main thread, runs the view
					// updates there whatever thread the recorder calls back on.
					delayHandler.post(new Runnable() {

						@Override
						public void run() {
							updateRecordButton(start);
							finishRecordText.setEnabled(true);
							getRecordView().setClipEnabled(true);
							recordingBusy = false;
						}

					});
				}
			});
			break;
		case R.id.finishRecord:
			LogWriter.logEvent("g513");
			// The recording UI is stopped and a pause is queued on the recorder before the dialog
			// appears. stopRecord runs only if the user confirms.
			stopRecordingUi();
			recordManager.setPendingAction(ProgramRecorder.RecordEvent.PauseRecord);
			DialogHelper.showMessageDialog(this, Integer.valueOf(R.string.completeRecordProgramPrompt),
					Integer.valueOf(R.string.finish), new View.OnClickListener() {
						public void onClick(View v) {
							recordManager.stopRecord();
						}
					});
			break;
		case R.id.pauseClip:
			LogWriter.logEvent("g5142");
			// The tag records whether clip playback is running; a null tag counts as not playing.
			if (pauseClipText.getTag() != null && (Boolean) pauseClipText.getTag()) {
				stopClipPlayback();
			} else {
				playClip(getRecordView().getClipByteCount());
			}
			break;
		case R.id.completeClip:
			LogWriter.logEvent("g5143");
			// With no bytes selected, clip mode simply ends without a prompt.
			if (getRecordView().getClipByteCount() == 0) {
				getRecordView().stopClip();
				return;
			}
			stopClipPlayback();
			DialogHelper.showMessageDialog(this, Integer.valueOf(R.string.clipPrompt), Integer.valueOf(R.string.confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On confirm, the recorder rewinds by the selected byte count, then
							// the view trims its waveform and leaves clip mode before offering to
							// continue.
							recordManager.rewindTo(getRecordView().getClipByteCount());
							getRecordView().trimRecord();
							getRecordView().stopClip();
							showContinueDialog();
						}
					});
			break;
		case R.id.cancelClip:
			LogWriter.logEvent("g5144");
			// Cancelling leaves clip mode without trimming and re-enables clipping on the
			// recorder.
			getRecordView().stopClip();
			recordManager.enableClip();
			showContinueDialog();
			break;
		case R.id.addBgm:
		case R.id.addBgmContainer:
			LogWriter.logEvent("g515");
			// The recorder gets the pending action before the UI stops. The chooser is then pushed
			// under a tag so that refreshMusicChooser and onChooserPlay can find it.
			recordManager.setPendingAction(ProgramRecorder.RecordEvent.AddBgm);
			stopRecordingUi();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.recordContainer, Fragment.instantiate(this, ChooseMusicFragment.class.getName()),
							RECORD_CHOOSE_FRAGMENT_TAG).addToBackStack(null).commit();
			break;
		case R.id.adjustVolume:
		case R.id.bgmVolumeTxt:
			LogWriter.logEvent("g517");
			// Child 0 means the panel is hidden: it is shown and hides itself after 3000 ms.
			// Otherwise it is hidden now and the pending auto-hide is removed.
			if (volumeFlipper.getDisplayedChild() == 0) {
				volumeFlipper.setInAnimation(HeightAnimations.loadAnimation(this, R.anim.push_up_in));
				volumeFlipper.setOutAnimation(HeightAnimations.loadAnimation(this, R.anim.push_up_out));
				delayHandler.postDelayed(hideVolumeTask, 3000);
			} else {
				volumeFlipper.setInAnimation(HeightAnimations.loadAnimation(this, R.anim.push_down_in));
				volumeFlipper.setOutAnimation(HeightAnimations.loadAnimation(this, R.anim.push_down_out));
				delayHandler.removeCallbacks(hideVolumeTask);
			}
			volumeFlipper.showNext();
			break;
		}
	}

	private View.OnClickListener guideClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			guideView.setVisibility(View.GONE);
		}

	};

	/**
	 * A fixed three-page guide. Each page is a new GuideFragment carrying its index and the shared
	 * listener that hides the guide.
	 */
	class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			GuideFragment fragment = (GuideFragment) Fragment.instantiate(RecordProgramActivty.this, GuideFragment.class.getName());
			fragment.setPage(position, guideClickListener);
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

	}

	public static class GuideFragment extends Fragment {
		private int pageIndex;
		private View.OnClickListener pageClickListener;

		public void setPage(int index, View.OnClickListener listener) {
			pageIndex = index;
			pageClickListener = listener;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Index 0 and 1 map to the first two help images; any other value maps to the third.
			view.setImageResource(pageIndex == 0 ? R.drawable.recording_help_01 : pageIndex == 1 ? R.drawable.recording_help_02
					: R.drawable.recording_help_03);
			view.setOnClickListener(pageClickListener);
			return view;
		}

	}

	private View guideView;
	private NeteaseMusicViewPager guidePager;
	private LinearLayout guideDotLayout;

	/**
	 * Back first closes a visible guide, then tries to leave recording. The default back runs only
	 * when tryExitRecording did not consume it.
	 */
	@Override
	public void onBackPressed() {
		if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
			guideView.setVisibility(View.GONE);
			return;
		}
		if (!tryExitRecording()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onNavigateBack() {
		if (!tryExitRecording()) {
			super.onNavigateBack();
		}
	}

	/**
	 * Returns true when back was handled here. In clip mode it acts like tapping cancel clip;
	 * otherwise it consumes back only when a recording exists and a confirmation is shown.
	 */
	private boolean tryExitRecording() {
		if (getRecordView().isClipped()) {
			cancelClipText.performClick();
			return true;
		} else {
			return confirmExitWithoutSave();
		}
	}

	/**
	 * With nothing recorded it returns false, so the caller exits normally. Otherwise finish
	 * happens only from the dialog's confirm button.
	 */
	private boolean confirmExitWithoutSave() {
		boolean returnValue = recordManager.hasRecorded();
		if (returnValue) {
			DialogHelper.showMessageDialog(this, Integer.valueOf(R.string.exitWithoutSaveRecord),
					Integer.valueOf(R.string.confirm), new View.OnClickListener() {
						public void onClick(View v) {
							cancelPendingCallbacks();
							stopClipPlayback();
							finish();
							Log.d("Program_Recorder", "finish");
						}
					});

		}
		return returnValue;
	}

	/**
	 * On yes, walks the recorder flags, skipping null flags and a recordState of 0. The first flag
	 * restores the record state, volume and segment according to recordState and is handed back
	 * through restoreFlag. Later flags only restore their background item's play position.
	 */
	private void showContinueDialog() {
		MaterialDialog.ButtonCallback l = new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// 根据标记返回之前的状态
				List<ProgramRecorder.RecorderFlag> flags = recordManager.getFlags();
				boolean cancel = recordManager.isClipMode();
				Log.d("Program_Recorder", "is cancel:" + cancel);
				for (int i = 0; i < flags.size(); i++) {
					boolean noMusic = (i == 0);
					ProgramRecorder.RecorderFlag flag = flags.get(i);
					if (flag == null || flag.recordState == 0) {
						continue;
					}
					if (noMusic) {
						// A recordState of 1 resets the record button and restores the BGM volume.
						// 16 restores the segment and the voice volume. 17 restores the segment,
						// resets the button and restores the BGM volume. Other nonzero values only
						// reach restoreFlag.
						if (flag.recordState == 1) {
							resetRecordingState();
							applyVolumeAndRefresh(flag.volume);
							ProgramRecorder.BGM_VOLUME = flag.volume;
						} else if (flag.recordState == 16) {
							restoreSegment(flag, noMusic, cancel);
							applyVolumeAndRefresh(flag.volume);
							ProgramRecorder.VOICE_VOLUME = flag.volume;
						} else if (flag.recordState == 17) {
							restoreSegment(flag, noMusic, cancel);
							resetRecordingState();
							applyVolumeAndRefresh(flag.volume);
							ProgramRecorder.BGM_VOLUME = flag.volume;
						}
						recordManager.restoreFlag(flag, noMusic);
					} else {
						RecordItem bgm = flag.bgm;
						if (bgm != null) {
							int playPosition = bgm.playPosition;
							RecordItem item = bgmAdapter.findItemByIndex(bgm.index);
							if (item != null) {
								item.playPosition = playPosition;
							}
						}
					}
				}
			}

		};
		DialogHelper.showSimpleActionDialog(this, null, Integer.valueOf(R.string.recordContinue),
				Integer.valueOf(R.string.yes), Integer.valueOf(R.string.no), l);
	}

	/**
	 * A row with the flag item's index gets the saved position. A deleted one is re-added as a new
	 * item with the same music info and index. Either way the row is highlighted.
	 */
	public void restoreSegment(final ProgramRecorder.RecorderFlag flag, boolean noMusic, boolean cancel) {
		RecordItem bgm = flag.bgm;
		if (bgm != null) {
			int playPosition = bgm.playPosition;
			float volume = flag.volume;
			RecordItem item = bgmAdapter.findItemByIndex(bgm.index);
			if (item != null) {
				item.playPosition = playPosition;
			} else {
				item = new RecordItem(bgm.musicInfo, playPosition);
				item.index = bgm.index;
				bgmAdapter.addItemAndRefresh(item);
			}
			bgmAdapter.highlightItem(item);
		}
	}

	/**
	 * Returns the UI to recording: the button shows its recording look, and finish and clip are
	 * enabled.
	 */
	public void resetRecordingState() {
		updateRecordButton(true);
		finishRecordText.setEnabled(true);
		getRecordView().setClipEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 is the help entry that onOptionsItemSelected handles.
		MenuItem helpMenu = menu.add(0, 1, 0, R.string.menuRecordProgramHelp);
		helpMenu.setIcon(R.drawable.actionbar_question);
		MenuItemCompat.setShowAsAction(helpMenu, 2);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The guide overlay is built once and added to the window's decor view; later taps only
		// reset it to page 0 and show it.
		if (item.getItemId() == 1) {
			if (guideView != null) {
				updateDots(guideDotLayout, guidePager.getAdapter().getCount(), 0);
				guidePager.setCurrentItem(0, false);
				guideView.setVisibility(View.VISIBLE);
				return true;
			}

			guideView = LayoutInflater.from(this).inflate(R.layout.recordprogram_guide, null);
			((ViewGroup) getWindow().getDecorView()).addView(guideView);
			guidePager = (NeteaseMusicViewPager) guideView.findViewById(R.id.guidePager);
			guidePager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
			guidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					updateDots(guideDotLayout, guidePager.getAdapter().getCount(), position);
				}

			});
			guideView.setOnClickListener(guideClickListener);
			guideDotLayout = (LinearLayout) guideView.findViewById(R.id.dotParent);
			// One dot view is inflated per page, so updateDots can index the dots by page.
			for (int i = 0; i < guidePager.getAdapter().getCount(); i++) {
				LayoutInflater.from(RecordProgramActivty.this).inflate(R.layout.dot, guideDotLayout);
			}
			updateDots(guideDotLayout, guidePager.getAdapter().getCount(), 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Marks the dot at index as focused and every other dot as normal. count must not exceed the
	 * number of dots inflated.
	 */
	private void updateDots(LinearLayout dotBox, int count, int index) {
		for (int i = 0; i < count; i++) {
			if (index != i) {
				dotBox.getChildAt(i).setBackgroundResource(R.drawable.dot_record_normal);
				continue;
			}
			dotBox.getChildAt(i).setBackgroundResource(R.drawable.dot_record_focus);
		}
	}

	/**
	 * Both handlers are cleared before the recorder is released, so no queued runnable touches it
	 * afterwards; the receivers from onCreate are removed here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		delayHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(headsetReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		recordManager.clearAndRelease();
	}

	/**
	 * Reloads the system volume into the seek bar each time the screen becomes visible, since it
	 * may have changed elsewhere.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		refreshVolumeUi();
	}

	/**
	 * recording picks both the button art and whether the pulsing animation and its hint are
	 * shown.
	 */
	public void updateRecordButton(boolean recording) {
		if (nightMode) {
			recordVoiceButton.setImageDrawable(NeteaseMusicUtils.createSelectorDrawable(this,
					recording ? R.drawable.recording_button2_night : R.drawable.recording_button_night,
					recording ? R.drawable.recording_button2_night_prs : R.drawable.recording_button_night_prs, -1,
					R.drawable.recording_button_night_dis));
		} else {
			recordVoiceButton.setImageDrawable(NeteaseMusicUtils.createSelectorDrawable(this, recording ? R.drawable.recording_button2
					: R.drawable.recording_button, recording ? R.drawable.recording_button2_prs : R.drawable.recording_button_prs, -1,
					R.drawable.recording_button_dis));
		}

		if (recording) {
			Animation anim = HeightAnimations.loadAnimation(this, R.anim.recording);
			recordAnimView.startAnimation(anim);
			recordAnimView.setVisibility(View.VISIBLE);
			recordHintText.setText(R.string.recordingVoice);
		} else {
			recordAnimView.clearAnimation();
			recordAnimView.setVisibility(View.GONE);
			recordHintText.setText(R.string.clickToRecordVoice);
		}
	}

	/**
	 * Order matters: the player is paused, the download service started and audioManager set
	 * before the recorder is built, because getCurrentVolume reads audioManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_program);
		setTitle(R.string.headerRecordProgram);
		startPlayService();

		DownloadService.start(this);

		// 初始化音频控制器
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// After one second the voice volume is applied. Without wired headphones, a reminder then
		// appears each time until the user picks never remind.
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				applyVolume(ProgramRecorder.VOICE_VOLUME);
				if (!audioManager.isWiredHeadsetOn()
						&& AppPreferences.getPreferences().getBoolean(
								"firstRecordProgramWithoutEarPhone", true)) {
					MaterialDialog.ButtonCallback l = new MaterialDialog.ButtonCallback() {
						@Override
						public void onNegative(MaterialDialog dialog) {
							DeviceUtils.commitPreferences(AppPreferences.getPreferences()
									.edit()
									.putBoolean("firstRecordProgramWithoutEarPhone", false));
						}
					};
					DialogHelper.showSimpleActionDialog(RecordProgramActivty.this, null,
							Integer.valueOf(R.string.recordProgramWithHeadSet), Integer.valueOf(R.string.iKnown),
							Integer.valueOf(R.string.neverRemind), l);
				}
			}
		}, 1000);
		this.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// 注册下载进度监听器
		IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.DOWNLOAD_PROGRESS_CHANGE");
		filter.addAction("com.netease.cloudmusic.action.DOWNLOAD_STATE_CHANGE");
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);

		// 初始化View
		nightMode = getThemeHelper().isNightTheme();
		bgmVolumeText = findViewById(R.id.bgmVolumeTxt);
		bgmVolumeText.setOnClickListener(this);
		bottomContainer = findViewById(R.id.bottomContainer);
		recordAnimView = (ImageView) findViewById(R.id.startRecordAnim);
		recordVoiceButton = (ImageView) findViewById(R.id.recordVoice);
		recordVoiceButton.setImageDrawable(NeteaseMusicUtils.createSelectorDrawable(this, nightMode ? R.drawable.recording_button_night
				: R.drawable.recording_button, nightMode ? R.drawable.recording_button_night_prs
				: R.drawable.recording_button_prs, -1, nightMode ? R.drawable.recording_button_night_dis
				: R.drawable.recording_button_dis));
		adjustVolumeButton = (ImageView) findViewById(R.id.adjustVolume);
		adjustVolumeButton.setBackgroundResource(R.drawable.list_selector_white);
		finishRecordText = (TextView) findViewById(R.id.finishRecord);
		Drawable normalDrawable = this.getResources().getDrawable(R.drawable.recording_button_cancel);
		// mutate gives the disabled copy its own state, so lowering its alpha to 0x66 does not dim
		// the normal drawable loaded from the same resource.
		Drawable disabledDrawable = this.getResources().getDrawable(R.drawable.recording_button_cancel).mutate();
		disabledDrawable.setAlpha(0x66);
		finishRecordText.setBackgroundDrawable(NeteaseMusicUtils.createSelectorFromDrawables(this, normalDrawable, this.getResources()
				.getDrawable(R.drawable.recording_button_cancel_prs), null, disabledDrawable));
		finishRecordText.setTextColor(NeteaseMusicUtils.createColorStateList(this, nightMode ? getThemeHelper().toNightColor(0xff333333) : 0xff333333, null,
				nightMode ? getThemeHelper().toNightColor(0xff999999) : 0xff999999));
		// Finish starts disabled; record, play and restore actions enable it.
		finishRecordText.setEnabled(false);
		pauseClipText = (TextView) findViewById(R.id.pauseClip);
		completeClipText = (TextView) findViewById(R.id.completeClip);
		cancelClipText = (TextView) findViewById(R.id.cancelClip);
		addBgmText = (TextView) findViewById(R.id.addBgm);
		recordView = (RecordView) findViewById(R.id.recordView);
		recordHintText = (TextView) findViewById(R.id.recordHint);

		recordView.setBytesCountPerSecond(176400);

		recordVoiceButton.setOnClickListener(this);
		finishRecordText.setOnClickListener(this);
		pauseClipText.setOnClickListener(this);
		pauseClipText.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createSelectorDrawable(this,
				R.drawable.recording_button_play, R.drawable.recording_button_play_prs, -1, -1), null, null);
		completeClipText.setOnClickListener(this);
		completeClipText.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createSelectorDrawable(this, R.drawable.recording_button_clip,
				R.drawable.recording_button_clip_prs, -1, -1), null, null);
		cancelClipText.setOnClickListener(this);
		cancelClipText.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createSelectorDrawable(this, R.drawable.recording_button_return,
				R.drawable.recording_button_return_prs, -1, -1), null, null);
		addBgmText.setOnClickListener(this);
		adjustVolumeButton.setOnClickListener(this);
		findViewById(R.id.addBgmContainer).setOnClickListener(this);
		volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
		// Below API 11 the seek bar gets 13 dp of side padding.
		if (Build.VERSION.SDK_INT < 11) {
			int padding = NeteaseMusicUtils.dpToPx(13);
			volumeSeekBar.setPadding(padding, 0, padding, 0);
		}
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags set the system volume. The setProgress calls from updateVolumeUi
				// arrive with fromUser false and are ignored, which prevents a loop.
				if (fromUser) {
					try {
						setSystemVolume(progress);
						syncVolume();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The panel stays open while dragging; on release the 3000 ms auto-hide is posted
				// again and the bar is resynced.
				delayHandler.removeCallbacks(hideVolumeTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				delayHandler.postDelayed(hideVolumeTask, 3000);
				refreshVolumeUi();
			}
		});
		bgmList = (PagerListView<RecordItem>) findViewById(R.id.recordBgmList);
		bgmList.setAdapter(bgmAdapter = new MusicListAdapter(this));
		bgmList.markNoMoreData();

		// 初始化录音管理器
		recordManager = new ProgramRecorder(this, getCurrentVolume(), recordListener);
		volumeFlipper = (NeteaseMusicViewFlipper) findViewById(R.id.volumeAddBgmContainer);
		opFlipper = (NeteaseMusicViewFlipper) findViewById(R.id.recordOpContainer);
		// 初始化录音控件
		recordView = (RecordView) findViewById(R.id.recordView);
		recordView.setOnClipListener(new RecordView.ClipListener() {
			@Override
			public void onClipEnd(int clippedBytes) {
				// Plays back the selected bytes at once; playClip ignores zero.
				playClip(clippedBytes);
			}

			// Leaving clip mode slides the operation bar back to child 0 using the record view's
			// animation duration, and slides the bottom bar up into view over 200 ms.
			@Override
			public void onRecordStop() {
				setTitle(R.string.recordProgram);
				Animation inAnim = HeightAnimations.loadAnimation(RecordProgramActivty.this, R.anim.player_slide_in_left);
				inAnim.setDuration(getRecordView().getAnimDuration());
				opFlipper.setInAnimation(inAnim);
				Animation outAnim = HeightAnimations.loadAnimation(RecordProgramActivty.this, R.anim.player_slide_out_right);
				outAnim.setDuration(getRecordView().getAnimDuration());
				opFlipper.setOutAnimation(outAnim);
				opFlipper.setDisplayedChild(0);
				bgmAdapter.notifyDataSetChanged();
				bottomContainer.setVisibility(View.VISIBLE);
				Animation bottomBarIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				bottomBarIn.setDuration(200);
				bottomContainer.startAnimation(bottomBarIn);
			}

			@Override
			public void onRecordStart() {
				// Entering clip mode mirrors this with child 1. A Clip action is queued on the
				// recorder, the recording UI is stopped, and the bottom bar is hidden as it slides
				// down.
				setTitle(R.string.clipProgram);
				Animation inAnim = HeightAnimations.loadAnimation(RecordProgramActivty.this, R.anim.player_slide_in_right);
				inAnim.setDuration(getRecordView().getAnimDuration());
				opFlipper.setInAnimation(inAnim);
				Animation outAnim = HeightAnimations.loadAnimation(RecordProgramActivty.this, R.anim.player_slide_out_left);
				outAnim.setDuration(getRecordView().getAnimDuration());
				opFlipper.setOutAnimation(outAnim);
				opFlipper.setDisplayedChild(1);
				recordManager.setPendingAction(ProgramRecorder.RecordEvent.Clip);
				stopRecordingUi();
				bgmAdapter.notifyDataSetChanged();
				bottomContainer.setVisibility(View.GONE);
				Animation bottomBarOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
				bottomBarOut.setDuration(200);
				bottomContainer.startAnimation(bottomBarOut);
			}

			@Override
			public void onClipPress() {
				stopClipPlayback();
			}
		});
		if (nightMode) {
			findViewById(R.id.addBgmContainer).setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector_white_night));
			adjustVolumeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector_white_night));
			findViewById(R.id.recordContainerReal).setBackgroundColor(getResources().getColor(R.color.nightNormalBackground));
			findViewById(R.id.recordContainer).setBackgroundColor(getResources().getColor(R.color.normalBackground2));
			applyNightTheme(bgmList);
			opFlipper.setBackgroundColor(getResources().getColor(R.color.nightYa));
			findViewById(R.id.addBgmOp).setBackgroundColor(getResources().getColor(R.color.nightYa));
			recordView.setBackgroundColor(getResources().getColor(R.color.nightYa));
			ThemeUtils.tintDrawable(pauseClipText.getCompoundDrawables()[1], getResources().getColor(R.color.nightY6));
			ThemeUtils.tintDrawable(completeClipText.getCompoundDrawables()[1], getResources().getColor(R.color.nightY6));
			ThemeUtils.tintDrawable(cancelClipText.getCompoundDrawables()[1], getResources().getColor(R.color.nightY6));
			ThemeUtils.tintDrawable(finishRecordText.getBackground(), getResources().getColor(R.color.nightY6));
		}
	}

	@Override
	protected void onStop() {
		// Leaving the screen queues an audio-focus action on the recorder and resets the recording
		// UI.
		recordManager.setPendingAction(ProgramRecorder.RecordEvent.AudioFocus);
		stopRecordingUi();
		super.onStop();
	}

	/**
	 * Restores the fraction saved during clip mode without notifying the volume listener.
	 */
	public void resetVolume() {
		setVolumeFraction(savedVolume);
		updateVolumeUi(false);
	}

	private void stopClipPlayback() {
		setClipPlayButton(true);
	}

	/**
	 * stop true also cancels recorder playback. False only resets the button, for when playback
	 * has already ended. The false tag marks clip playback as stopped.
	 */
	private void setClipPlayButton(boolean stop) {
		if (stop) {
			recordManager.cancelPlayback();
		}
		pauseClipText.setText(R.string.clipListenTest);
		pauseClipText.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createSelectorDrawable(this, R.drawable.recording_button_play,
				R.drawable.recording_button_play_prs, -1, -1), null, null);
		if (nightMode) {
			ThemeUtils.tintDrawable(pauseClipText.getCompoundDrawables()[1], getResources().getColor(R.color.nightY6));
		}
		pauseClipText.setTag(Boolean.valueOf(false));
	}

	private void playClip(int clippedBytes) {
		// Zero bytes means nothing is selected, so nothing plays and the button stays in its play
		// state.
		if (clippedBytes == 0) {
			return;
		}

		recordManager.startPlayback(clippedBytes);
		// 播放的时候设置停止的按钮
		pauseClipText.setText(R.string.stop);
		pauseClipText.setCompoundDrawablesWithIntrinsicBounds(null, NeteaseMusicUtils.createSelectorDrawable(this, R.drawable.recording_button_stop,
				R.drawable.recording_button_stop_prs, -1, -1), null, null);
		if (nightMode) {
			ThemeUtils.tintDrawable(pauseClipText.getCompoundDrawables()[1], getResources().getColor(R.color.nightY6));
		}
		pauseClipText.setTag(Boolean.valueOf(true));
	}

	public void resetClipPlayButton() {
		setClipPlayButton(false);
	}

	/**
	 * Only completion is handled, by clearing the playing highlight.
	 */
	private ProgramRecorder.RecordListener recordListener = new ProgramRecorder.RecordListener() {
		@Override
		public void onBgmDeleted(RecordItem item) {
		}

		@Override
		public void onBgmCompleted(RecordItem item) {
			bgmAdapter.stopPlaying(false);
		}
	};

	public void addMusic(MusicInfo addedMusic) {
		// Local tracks are used as they are. Online tracks are wrapped with an empty path and
		// looked up among downloads. Without a local file the item gets state 4, and record, clip
		// and finish stay disabled until download broadcasts mark every item downloaded.
		RecordItem item = new RecordItem(
				addedMusic instanceof LocalMusicInfo ? (LocalMusicInfo) addedMusic : new LocalMusicInfo(addedMusic, ""), 0);
		if (!(addedMusic instanceof LocalMusicInfo)) { // 线上的音乐，查找本地已下载的文件
			LocalMusicInfo localMusic = NeteaseMusicApplication.getInstance().getDownloadManager().findLocalMusic(addedMusic.getId());
			if (localMusic == null) {
				item.state = 4;
				recordVoiceButton.setEnabled(false);
				getRecordView().setClipEnabled(false);
				finishRecordText.setEnabled(false);
			} else {
				item.state = 2;
				item.musicInfo.setFilePath(localMusic.getFilePath());
			}
		}
		// Sequence values are never reused, even after a deletion, so index stays unique within
		// this activity.
		item.setIndex(nextSequence++);
		bgmList.getRealAdapter().addItem(item);
		bgmList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Scrolls to the end after 500 ms, once the new row is in the list.
				bgmList.setSelection(bgmList.getRealAdapter().getCount());
			}
		}, 500);
	}

	public static void startForRadio(Context context, String radioName, long radioId) {
		Intent intent = new Intent(context, RecordProgramActivty.class);
		// The radio name and id are carried in the intent and read back by publishProgram.
		intent.putExtra("radioId", radioId);
		intent.putExtra("radioName", radioName);
		intent.setFlags(131072); // FLAG_ACTIVITY_REORDER_TO_FRONT
		context.startActivity(intent);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, RecordProgramActivty.class);
		intent.setFlags(131072); // FLAG_ACTIVITY_REORDER_TO_FRONT
		context.startActivity(intent);
	}

	/**
	 * Source of RecordItem.index; it starts at 0 and only grows.
	 */
	private int nextSequence = 0;

	private static final String RECORD_CHOOSE_FRAGMENT_TAG = "RecordProgramChooseMusicFragmentTag";

	public void refreshMusicChooser() {
		ChooseMusicFragment chooseMusicFragment = (ChooseMusicFragment) getSupportFragmentManager().findFragmentByTag(
				RECORD_CHOOSE_FRAGMENT_TAG);
		if (chooseMusicFragment != null) {
			chooseMusicFragment.stopPlayback();
		}
	}

	/**
	 * Delegates preview playback to the chooser when it is on the stack; returns false when it is
	 * not.
	 */
	public boolean onChooserPlay(String selectedId, boolean isLastPlaying, final MusicInfo musicInfo,
			NeteaseAudioPlayer.OnCompletionListener completionListener, NeteaseAudioPlayer.OnErrorListener errorListener) {
		ChooseMusicFragment chooseMusicFragment = (ChooseMusicFragment) getSupportFragmentManager().findFragmentByTag(
				RECORD_CHOOSE_FRAGMENT_TAG);
		if (chooseMusicFragment != null) {
			return chooseMusicFragment.playMusic(selectedId, isLastPlaying, musicInfo, completionListener, errorListener);
		}
		return false;
	}

	private int getCurrentPosition() {
		// The background track's position in the recorder's decoded stream. It serves as the saved
		// playPosition and as the progress bar value.
		return recordManager.getDecodedProgress();
	}

	public void cancelPendingCallbacks() {
		handler.removeCallbacksAndMessages(null);
	}

	private void startPlayService() {
		// Pauses the shared player service through its static call, so other playback stops before
		// a background track starts.
		PlayService.pauseStatic();
	}

	public void setVolumeListener(VolumeListener volumeListener) {
		this.volumeListener = volumeListener;
	}

	/**
	 * Used before leaving recording: the button shows idle, and the refresh loop and highlight are
	 * cleared.
	 */
	public void stopRecordingUi() {
		updateRecordButton(false);
		cancelPendingCallbacks();
		bgmAdapter.clearSelection();
	}

	public void publishProgram(List<Long> clippedAids) {
		// Passes the clipped ids, the current user id and the radio extras from the launching
		// intent, then closes. radioId is 0 when the screen was opened with start.
		PublishProgramActivity.launch(this, AppConstants.getUserId(), clippedAids, getIntent().getStringExtra(
				"radioName"), getIntent().getLongExtra("radioId", 0));
		finish();
	}

	/**
	 * This and the next two helpers map list actions onto recorder requests: choose, delete and
	 * toggle a background item.
	 */
	private void addSegment(RecordItem item) {
		recordManager.chooseBgm(item);
	}

	private void removeSegment(RecordItem item) {
		recordManager.requestDeleteBgm(item);
	}

	private void reinsertSegment(RecordItem item) {
		recordManager.requestToggleBgm(item);
	}

	public void addBgmItem(RecordItem item) {
		// Ignored while the recorder is busy.
		if (!recordManager.isBusy()) {
			bgmAdapter.addSegmentItem(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys get the default handling first; 100 ms later, syncVolume copies the new
		// system level into the active recorder volume.
		boolean result = super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			delayHandler.postDelayed(new Runnable() {
				public void run() {
					syncVolume();
				}
			}, 100);
			break;
		}
		return result;
	}

	public boolean isClipping() {
		return getRecordView().isClipped();
	}

	public RecordView getRecordView() {
		return recordView;
	}

	private RecordView recordView;

	/**
	 * In clip mode the level goes only into savedVolume, with no UI update. Otherwise it becomes
	 * the BGM volume while a background track is active, or the voice volume if not, and the
	 * listener is notified.
	 */
	private void syncVolume() {
		if (isClipping()) {
			savedVolume = getCurrentVolume();
		} else {
			if (recordManager.isBgmActive()) {
				ProgramRecorder.BGM_VOLUME = getCurrentVolume();
				Log.d("Program_Recorder", "Voice_Volume:" + ProgramRecorder.BGM_VOLUME);
			} else {
				ProgramRecorder.VOICE_VOLUME = getCurrentVolume();
				Log.d("Program_Recorder", "BGM_Volume:" + ProgramRecorder.VOICE_VOLUME);
			}
			updateVolumeUi(true);
		}
	}

	/**
	 * Sets the system volume from a fraction and redraws the bar without notifying the listener;
	 * applyVolumeAndRefresh is the notifying variant.
	 */
	public void applyVolume(float floatPlayVol2) {
		setVolumeFraction(floatPlayVol2);
		updateVolumeUi(false);
	}

	public void applyVolumeAndRefresh(float volume) {
		setVolumeFraction(volume);
		updateVolumeUi(true);
	}

	private void refreshVolumeUi() {
		updateVolumeUi(true);
	}

	public void updateVolumeUi(boolean userAction) {
		volumeSeekBar.setMax(getMaxVolumeIndex());
		volumeSeekBar.setProgress(getVolumeIndex());
		if (volumeListener != null && userAction) {
			volumeListener.onVolumeChanged(getCurrentVolume());
		}
	}

	private void setVolumeFraction(float floatPlayVol) {
		setSystemVolume(volumeToIndex(floatPlayVol));
	}

	public float getCurrentVolume() {
		float returnValue = 0f;
		// Returns 0 before audioManager is set; otherwise the current stream index over the
		// maximum.
		if (audioManager == null) {
			returnValue = 0f;
		} else {
			returnValue = indexToVolume(getVolumeIndex());
		}
		Log.d("Program_Recorder", "getCurFloatPlayVol:" + returnValue);
		return returnValue;
	}

	/**
	 * Truncates: with a maximum of 15, 0.8 gives 12 and 0.85 also gives 12 (12.75). indexToVolume
	 * maps 12 back to 0.8, so a fraction always lands on the step at or below it.
	 */
	private int volumeToIndex(float floatPlayVol) {
		return (int) (getMaxVolumeIndex() * floatPlayVol);
	}

	private float indexToVolume(int volumeIndex) {
		return volumeIndex * 1.0f / getMaxVolumeIndex();
	}

	private int getMaxVolumeIndex() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private int getVolumeIndex() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void setSystemVolume(int index) {
		// Passes no flags, so the system volume panel is not shown.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

}
