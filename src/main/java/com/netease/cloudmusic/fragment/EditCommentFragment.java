/*
 * Lets the user write a new comment or a reply, reading the action, thread id, comment id and
 * thread key from the launching intent in onCreateView. A single send menu item calls sendComment,
 * which checks the trimmed length against getMaxTextLength, cancels any earlier task and starts a
 * CommentLoadTask. Both callback results show a success toast and close the activity.
 */
package com.netease.cloudmusic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.task.CommentLoadTask;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

public class EditCommentFragment extends CommentBarFragment {

	private RelativeLayout bottomBar;

	private String action;

	private String threadId;

	private String combindId;

	private long commentId;

	private CommentLoadTask commentTask;

	@Override
	protected void loadData(Bundle bundle) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_comment, container, false);
		// The intent must carry an action, because it is compared with "publish" right away. Any
		// action other than "publish" gets the reply title, formatted with the creator nickname
		// extra.
		Intent intent = getActivity().getIntent();
		action = intent.getAction();
		threadId = intent.getStringExtra("threadId");
		commentId = intent.getLongExtra("commentId", 0);
		String replyTo = intent.getStringExtra("commentCreatorNickname");
		combindId = intent.getStringExtra("combindId");
		if (action.equals("publish")) {
			getActivity().setTitle(R.string.writeComment);
		} else {
			getActivity().setTitle(String.format(getString(R.string.replySomeone), replyTo));
		}
		bottomBar = (RelativeLayout) view.findViewById(R.id.editCommentContentBottomBar);
		// The bottom bar colour follows the theme, choosing between the night and normal colour
		// resources.
		bottomBar.setBackgroundColor(getResources().getColor(
				getThemeManager().isNightTheme() ? R.color.nightYa : R.color.normalCa));
		bindExtraView(view);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	protected void bindExtraView(View view) {
		// The inherited widget fields are filled in first. Then listeners are bound, the keyboard
		// is shown and the cursor is placed at the start of the text.
		atButton = (ImageView) view.findViewById(R.id.atBtn);
		topicButton = (ImageView) view.findViewById(R.id.hashTagBtn);
		wordCountView = (TextView) view.findViewById(R.id.remainCount);
		emotionView = (EmotionView) view.findViewById(R.id.emotionView);
		emotionButton = (ImageView) view.findViewById(R.id.emotionBtn);
		editText = (EditText) view.findViewById(R.id.editCommentContent);
		editText.setTextColor(NeteaseMusicApplication.getInstance().getThemeManager()
				.getThemeColor(R.color.theme_color_c3_333));
		editText.setHintTextColor(NeteaseMusicApplication.getInstance().getThemeManager()
				.getThemeColor(R.color.theme_color_c6_999));
		bindListeners();
		showKeyboard();
		editText.setSelection(0);
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
		if (!isActivityGone()) {
			// Item id 1 is the id that onOptionsItemSelected treats as send. The item is added
			// only while the activity is still present.
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 0, getText(R.string.send)),
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				sendComment();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean sendComment() {
		// Length is measured on the trimmed text. For example, 141 characters gives the too-long
		// toast and whitespace-only input gives the empty-input toast.
		int length =editText.getText().toString().trim().length();
		if (length > getMaxTextLength()) {
			PlaybackDialogs.showToastResId(R.string.commentTooLong);
		} else if (length==0){
			PlaybackDialogs.showToastResId(R.string.inputComment);
		} else {
			LogWriter.logEvent("n134");
			NeteaseMusicUtils.logContent(editText.getText().toString(), "n141");
			// Any task still running from an earlier send is cancelled, so at most one send task
			// is held at a time.
			if(commentTask!=null){
				commentTask.cancel(true);
			}
			// "publish" maps to type 1, "reply" to type 3, and any other action to type 2.
			commentTask = new CommentLoadTask(getActivity(), this, action.equals(
					"publish") ? 1 : (action
					.equals("reply") ? 3
					: 2));
			commentTask.setThreadId(threadId).setExtraId(commentId).setThreadKey(combindId)
					.setListener(new CommentLoadTask.CommentCallback() {
						@Override
						public void onComment(Comment comment) {
							onPublishSuccess();
						}

						@Override
						public void onEmpty() {
							onPublishSuccess();
						}
					});
			// The text sent is trimmed and has every run of newlines removed without a
			// replacement, so "a\n\nb" is sent as "ab".
			commentTask.doExecute(new String[] { editText.getText().toString().trim().replaceAll("[\\n]+","") });
		}
		// Returns true on every path, including the two that only show a validation toast.
		return true;
	}

	@Override
	protected int getMaxTextLength() {
		return 140;
	}

	private void onPublishSuccess() {
		// The activity is finished right after the toast, closing the editor.
		PlaybackDialogs.showToastResId(R.string.commentPublishSuc);
		getActivity().finish();
	}
}
