/*
 * Forwards a track with an optional message. The track id, its owner id and any prefilled text
 * come from the activity's intent, and the comment-bar widgets inherited from CommentBarFragment
 * are bound to this layout. The Send menu item calls sendComment, which checks the weighted length
 * against 140 and runs ForwardTrackTask. That task posts the text and, on any code it treats as
 * success, broadcasts a FORWARD action with the track id and closes the activity.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

public class ForwardTrackFragment extends CommentBarFragment{
	private long trackId;
    private long trackUserId;
	private String originalMsg;
    private ForwardTrackTask forwardTask;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_forward_track, container, false);
		Intent intent = getActivity().getIntent();
		// Missing extras default to 0 for both ids and null for the message.
		trackId = intent.getLongExtra("trackId", 0);
        trackUserId = intent.getLongExtra("trackUserId", 0);
		originalMsg = intent.getStringExtra("originalMsg");
		bindExtraView(v);
		setHasOptionsMenu(true);
		return v;
	}

	/**
	 * Assigns the inherited fields before bindListeners attaches handlers to them; the prefilled
	 * message is set afterwards, then the keyboard opens with the cursor at the start.
	 */
	@Override
	protected void bindExtraView(View v) {
		atButton = (ImageView) v.findViewById(R.id.atSomebodyIcon);
		topicButton = (ImageView) v.findViewById(R.id.hashTagBtn);
		emotionView = (EmotionView) v.findViewById(R.id.emotionView);
		emotionButton = (ImageView) v.findViewById(R.id.emotionIcon);

		editText = (EditText) v.findViewById(R.id.editForwardContent);
		editText.setTextColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_c3_333));
		editText.setHintTextColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_c6_999));
		editText.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor(R.color.theme_color_ca_fff));
		wordCountView = (TextView) v.findViewById(R.id.remainCount);
		bindListeners();
		if(StringUtils.isNotBlank(originalMsg)) {
			editText.setText(originalMsg);
		}
		showKeyboard();
		editText.setSelection(0);
	}

	@Override
	protected void loadData(Bundle param) {
		
	}

	@Override
	protected void onTopicClicked() {
		LogWriter.logEvent("e1541");
	}

	@Override
	protected void onHashTyped() {
		LogWriter.logEvent("e1542");
	}

	/**
	 * Always returns true, whether the text was too long or a task was started. The length is
	 * ShareStatusTask's weighted count, checked against the same 140 that getMaxTextLength
	 * reports.
	 */
	@Override
	protected boolean sendComment() {
		LogWriter.logEvent("e154");
		String content = editText.getText().toString().trim();
		NeteaseMusicUtils.logContent(content, "n141");
		int contentLength = ShareStatusTask.getWeightedLength(content);
		if(contentLength > 140) {
			PlaybackDialogs.showToast(R.string.commentTooLong);
		}else {
            if(forwardTask != null)
                forwardTask.cancel(true);
            forwardTask = new ForwardTrackTask(getActivity());
            forwardTask.doExecute();
		}
		return true;
	}

	@Override
	public boolean hasExtraInput() {
		return editText.getText().toString().trim().length() > 0;
	}

	@Override
	protected int getMaxTextLength() {
		return 140;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItemCompat.setShowAsAction(menu.add(0,1,0, getText(R.string.send)), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Item id 1 is the Send item added in onCreateOptionsMenu.
    	if(item.getItemId() == 1) {
        	sendComment();
        } else {
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
    class ForwardTrackTask extends NeteaseAsyncTask<Void, Void, Integer> {
		public ForwardTrackTask(Context context) {
			super(context,R.string.loadingWait);
		}

		@Override
		protected Integer realDoInBackground(Void... args) {
			// Runs of newlines are removed entirely, not replaced by spaces.
			String content = editText.getText().toString().trim().replaceAll("[\\n]+", "");
			return ApiClient.getInstance().forwardTrack(content, trackId, trackUserId);
		}

		@Override
		protected void realOnPostExecute(Integer errCode) {
			// 0 is a generic failure, and 501 and 510 have their own messages; every other code
			// counts as success.
			if(errCode == 0) {
				PlaybackDialogs.showToast(context, R.string.forwardFailed);
			} else if(errCode == 501){
                PlaybackDialogs.showToast(context, R.string.forwardFailedDueToPrivateCloudDel);
            } else if (errCode == 510){
                PlaybackDialogs.showToast(context, R.string.forwardFailedDueToPrivateCloudNotAllow);
            } else {
				// The local broadcast carries only the track id, and it is sent before the
				// activity finishes.
				Intent intent = new Intent("com.netease.cloudmusic.action.FORWARD");
				intent.putExtra("trackId", trackId);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				getActivity().finish();
			}
		}
		
	}
}
