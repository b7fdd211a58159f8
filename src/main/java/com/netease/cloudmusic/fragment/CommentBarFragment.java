/*
 * Abstract comment input bar with an edit box, send button, remaining-length counter, emotion
 * panel and optional @ and # buttons; a subclass fills the view fields, supplies the limit and
 * sending, then calls bindListeners(). Each edit passes through the three TextWatcher callbacks,
 * which share isDeleting and lastInsertedCount to rebuild emotion image spans and mention or topic
 * link spans, and open the mention picker (request 5) or topic picker (request 9) on a single
 * typed '@' or '#'. Picker results return via onActivityResult() and appendContent() splices them
 * in at the cursor.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AtSomebodyActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.TrackActivitySearchActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.virtual.AtSomebodyEntry;
import com.netease.cloudmusic.module.poststatus.ShareStatusTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.EmotionView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.List;
import java.util.regex.Matcher;

public abstract class CommentBarFragment extends BaseFragment implements TextWatcher, View.OnKeyListener,
		View.OnTouchListener, EmotionView.OnEmotionItemClickListener{


	/**
	 * Runs delayed keyboard and focus actions; every pending one is dropped in onDestroy().
	 */
	protected Handler handler = new Handler();

	protected EmotionView emotionView;

	protected EditText editText;

	protected TextView sendTextView;

	protected TextView wordCountView;

	protected ImageView emotionButton;

	protected ImageView atButton;

	protected ImageView topicButton;


	protected int cursorPosition;

	protected ThemeResourceManager themeManager = ThemeResourceManager.getInstance();
	/**
	 * Read once when the fragment is constructed, so a later theme switch does not change it.
	 */
	protected boolean nightMode = themeManager.isNightMode();
	/**
	 * Characters inserted by the latest edit, set in onTextChanged(); afterTextChanged() reacts to
	 * '@' or '#' only when it is 1.
	 */
	protected int lastInsertedCount = 0;
	/**
	 * Set by beforeTextChanged() when the edit removes text before the cursor, and reset at the
	 * end of every afterTextChanged().
	 */
	protected boolean isDeleting = false;

	/**
	 * Builds the hint from string resource resId with its first character covered by the drawable,
	 * so that string must be at least one character long. Night mode uses a fixed tint; day mode
	 * tints with the hint colour made fully opaque.
	 */
	protected void styleEditText(EditText editText, int resId, int drawableResId){
		if (editText != null) {
			editText.setTextColor(themeManager.getColor(R.color.commentBarEditTextColor));
			editText.setHintTextColor(themeManager.getColor(R.color.commentBarEditHintTextColor));
			Drawable drawable = themeManager.getDrawable(drawableResId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			if (nightMode) {
				ThemeUtils.tintDrawable(drawable, 0xFF5D5D63);
			}else{
				ThemeUtils.tintDrawable(drawable, ColorUtils.setAlphaComponent(themeManager.getColor(R.color.commentBarEditHintTextColor),255));
			}
			SpannableString ss = new SpannableString(getText(resId));
			ImageSpan imageSpan = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
			ss.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			editText.setHint(ss);
		}

	}
	
	protected boolean usesThemeIcons() {
		return false;
	}

	protected boolean canDismissOnTouch(){
		return true;
	}

	/**
	 * isKeyBoard true shows the emotion icon, so a tap opens the panel; false shows the keyboard
	 * icon while the panel is open. Icons come from the theme manager only when usesThemeIcons()
	 * is true.
	 */
	protected void updateEmotionIcon(boolean isKeyBoard){
		Drawable emotionDrawable = null;
		int emotionIconId =  R.drawable.comment_emotion_btn;
		if (usesThemeIcons()) {
			emotionDrawable = themeManager.getDrawable(isKeyBoard ? emotionIconId : R.drawable.comment_keyboard_btn);	
		} else {
			emotionDrawable = NeteaseMusicApplication.getInstance().getResources().getDrawable(isKeyBoard ? emotionIconId : R.drawable.comment_keyboard_btn);
		} 
		if (nightMode) {
			ThemeUtils.tintDrawable(emotionDrawable, 0xFF5D5D63);
		}

		emotionButton.setImageDrawable(emotionDrawable);
	}

	/**
	 * Returns whether it actually hid the panel, and puts the icon and tag back in their hidden
	 * state.
	 */
	public boolean hideEmotionPanel() {
		if (emotionView.getVisibility() == View.VISIBLE) {
			// emotionPanel is shown, cancel it.
			emotionView.setVisibility(View.GONE);
			updateEmotionIcon(true);
			emotionButton.setTag(0);
			return true;
		}
		return false;
	}

	protected void onTopicClicked(){

	}

	protected void onHashTyped() {
		
	}
	
	protected void logAtClick(){
		LogWriter.logEvent("n142");
	}

	public boolean hasExtraInput() {
		return false;
	}

	/**
	 * Focus is requested at once, while the soft keyboard is shown 300 ms later and skipped if by
	 * then the fragment is no longer added or its activity is finishing.
	 */
	protected void showKeyboard() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null || activity.isFinishing() || !isAdded())
					return;

				InputMethodManager inputManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, 0);
			}
		}, 300);
		editText.requestFocus();
	}

	/**
	 * Requires editText, emotionView and emotionButton to be set; atButton and topicButton may be
	 * null and are then left without a listener.
	 */
	protected void bindListeners() {
		editText.setOnTouchListener(this);
		editText.setOnKeyListener(this);
		editText.addTextChangedListener(this);
		emotionView.setOnEmotionItemClickListener(this);
		emotionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isActivityGone())
					return;
				if (NeteaseMusicUtils.needsLogin()) {
					LoginActivity.launch(getActivity());
				} else {
					InputMethodManager inputManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Tag 0 means the panel is hidden: the keyboard is dismissed first and the
					// panel appears after a 200 ms delay, switching the tag to 1.
					if (emotionButton.getTag().equals(0)) {
						// emotionPanel is hidden, show it.
						if (inputManager != null
								&& getActivity().getCurrentFocus() != null) {
							inputManager.hideSoftInputFromWindow(getActivity()
									.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						emotionButton.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (getActivity() == null
										|| getActivity().isFinishing())
									return;
								emotionView.setVisibility(View.VISIBLE);
								updateEmotionIcon(false);
								emotionButton.setTag(1);
								editText.requestFocus();
							}
						}, 200);

					} else {
						// emotionPanel is show, hide it.
						emotionView.setVisibility(View.GONE);
						if (inputManager != null)
							inputManager.showSoftInput(editText, 0);
						updateEmotionIcon(true);
						emotionButton.setTag(0);
					}
				}
			}
		});
		if (atButton != null) {
			atButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logAtClick();
					startActivityForResult(AtSomebodyActivity.createIntent(getActivity()), 5);
					
				}
			});
		}
		if (topicButton != null) {
			topicButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					onTopicClicked();
					startActivityForResult(TrackActivitySearchActivity.createSelectIntent(getActivity(),true), 9);
				}
			});	
		}

		// Gives the tag its starting value; the click handler calls getTag().equals(0), which
		// would throw on a null tag.
		emotionButton.setTag(0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the panel for any event other than ACTION_DOWN, and for ACTION_DOWN only when the
		// network or login check fails and canDismissOnTouch() allows it. Returning false lets the
		// edit box still handle the touch.
		if (event.getAction() != MotionEvent.ACTION_DOWN
				|| !PlaybackDialogs.checkNetworkOrLogin(getActivity()) && canDismissOnTouch()) {
			emotionView.setVisibility(View.GONE);
			updateEmotionIcon(true);
			emotionButton.setTag(0);
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// when isEnterToSend() is false, Enter is consumed here and sends on key-up
		if (!isEnterToSend() && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				return sendComment();
			return true;
		}
		// Other keys, and Enter when isEnterToSend() is true, get the default handling.
		return false;
	}

	protected boolean isEnterToSend(){
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// An insertion starts at the cursor while a backspace starts before it: with the cursor at
		// 5, typing gives start 5 and leaves isDeleting false, while deleting one character gives
		// start 4 and sets it.
		cursorPosition = editText.getSelectionStart();
		if (cursorPosition > start) {
			isDeleting  = true;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// count is the number of characters just inserted; 1 means a single new character.
		lastInsertedCount = count;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// drop all link spans; they are rebuilt below
		ClickableSpan[] clickableSpans = s.getSpans(0, s.length(),
				ClickableSpan.class);
		for (ClickableSpan clickableSpan : clickableSpans) {
			s.removeSpan(clickableSpan);
		}

		String text = s.toString();
		String trimStr = s.toString().trim();
		// Remaining allowance from the weighted length of the trimmed text; for example a limit of
		// 140 and a weighted length of 150 gives -10, drawn red and followed by a toast.
		int length = getMaxTextLength() - ShareStatusTask.getWeightedLength(trimStr);
		// 更新字数显示区域
		if (wordCountView != null) {
			if(length>=0){
				wordCountView.setTextColor(nightMode ? themeManager.getNightColor(Color.GRAY) : Color.GRAY);
			}else{
				wordCountView.setTextColor(nightMode ? themeManager.getNightColor(0xFFCE3D3E) : 0xFFCE3D3E);
			}
			wordCountView.setText(length + "");
		}
		if (length < 0) {
			PlaybackDialogs.showToastRes(getActivity(), R.string.textNumExceedLimit);
		}
		if (sendTextView != null) {
			// Enabled whenever the raw text is non-empty, so whitespace alone enables it even
			// though the counter ignores it.
			if (s != null && s.toString().length() > 0) {
				sendTextView.setEnabled(true);
			} else {
				sendTextView.setEnabled(false);
			}
		}
		// Group 1 of each match is a mention starting with '@', a topic enclosed in '#', or
		// otherwise an emotion name.
		Matcher matchar = EmotionView.EMOTION_PATTERN.matcher(text);
		int hashTopicEndIndex = 0;
		while (matchar.find()) {
			String topicReplace = null;
			String mentionReplace = null;
			String emotionReplace = null;
			int start = matchar.start(1);
			int end = matchar.end(1);
			String g1 = matchar.group(1);
			NeteaseMusicUtils.logDebug("SYMBOL REGEX:", " g1:" + g1 + " start:"
					+ start + " end:" + end);
			if (g1.startsWith("@")) {
				mentionReplace = g1;
			} else if (g1.startsWith("#")&&g1.endsWith("#")) {
				// Remembers where the last complete topic ends, so the '#' check below can tell a
				// closing '#' from a new one.
				hashTopicEndIndex = matchar.end(1);
				topicReplace = g1;
			} else {
				emotionReplace = g1;
			}

			if (!TextUtils.isEmpty(emotionReplace)) {
				ImageSpan[] imageSpans = s.getSpans(start, end,
						ImageSpan.class);

				// Skips ranges that already hold an image so emotions are not wrapped twice; names
				// without a drawable stay as plain text.
				if (imageSpans.length < 1) {
					// 将Span中的字符串替换为表情Drawable
					int resId = EmotionView.getEmotionResId(emotionReplace);
					if (resId > 0) {
						Drawable emotionDrawable = new EmotionView.EmotionDrawable(
								NeteaseMusicApplication.getInstance()
										.getResources().getDrawable(resId));
						emotionDrawable.setBounds(0, 0,
								emotionDrawable.getIntrinsicWidth(),
								emotionDrawable.getIntrinsicHeight());
						s.setSpan(new ImageSpan(emotionDrawable,
								ImageSpan.ALIGN_BOTTOM), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// If the cursor sits inside the replaced name, it is moved to the name's
						// start.
						if (start < editText.getSelectionStart()
								&& end > editText.getSelectionStart()) {
							editText.setSelection(start);
						}
					}

				}
			}
			if (!TextUtils.isEmpty(mentionReplace)) {
				s.setSpan(new TextViewFixTouchConsume.ProfileLinkSpan(mentionReplace.replace("@", "")),
						start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (!TextUtils.isEmpty(topicReplace)) {
				s.setSpan(new TextViewFixTouchConsume.TrackLinkSpan(topicReplace.replace("#", "")),
						start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		char tmp = ' ';
		int position = editText.getSelectionStart();
		if (position >= 1) {
			tmp = text.charAt(position - 1);
		}
		// Only a single inserted character that is not part of a deletion can open a picker,
		// judged by the character just before the cursor.
		if (!isDeleting && lastInsertedCount == 1) {
			if (tmp == '@') {
				if (NeteaseMusicUtils.needsLogin()) {
					LoginActivity.launch(getActivity());
				} else {
					startActivityForResult(AtSomebodyActivity.createIntent(getActivity()), 5);
				}
			}else if (tmp == '#') {
				// Goes on unless this '#' closes the last matched topic. Example: typing the final
				// '#' of "#abc#" gives lastIndexOf 4 and hashTopicEndIndex 5, so nothing opens; a
				// lone '#' at index 0 proceeds to the login check and topic picker.
				if (text.lastIndexOf('#')==0||text.lastIndexOf('#')+1!=hashTopicEndIndex) {
					if (NeteaseMusicUtils.needsLogin()) {
						LoginActivity.launch(getActivity());
					} else {
						onHashTyped();
						startActivityForResult(TrackActivitySearchActivity.createSelectIntent(getActivity(),true), 9);
					}
				}
			}
		}
		// Reset so the next edit starts fresh; lastInsertedCount needs no reset as onTextChanged()
		// overwrites it each time.
		isDeleting = false;
	}
	

	
	abstract protected int getMaxTextLength();

	abstract protected void bindExtraView(View parentView);

	abstract protected boolean sendComment();

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Mention picker result: the chosen entries become "@nickname " text spliced in at the
		// cursor.
		if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
			List<AtSomebodyEntry>  selectedPersons = (List<AtSomebodyEntry> )data.getSerializableExtra("selectedPersons");
			if (selectedPersons != null) {
				appendContent(requestCode, buildMentionText(selectedPersons));
			}
		}else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
			onTopicResult(requestCode, resultCode, data);
		}
	}

	protected  void onTopicResult(int requestCode, int resultCode,Intent data){
		TrackActivity topicSelected = (TrackActivity)data.getSerializableExtra("selectedTrackActivity");
		if (topicSelected != null) {
			appendContent(requestCode, StringUtils.wrapHashTag(topicSelected.getTitle())+" ");
		}
	}

	public void appendContent(int requestCode,CharSequence text){
		NeteaseMusicUtils.logDebug("appendEditTextContent", ":"
				+ text);
		int appendPos = -1;
		int currentPostion = editText.getSelectionStart();
		String contentBefore = editText.getText().toString();
		String preString = contentBefore.substring(0, currentPostion);
		String postString = contentBefore.substring(currentPostion, contentBefore.length());
		if (TextUtils.isEmpty(preString)) {
			preString = "";
		}
		if( requestCode == 5 ){
			if (preString.endsWith("@")) {
				preString = preString.substring(0, preString.length()-1);
			}else{
				appendPos = 0;
			}
		} else if (requestCode == 9) {
			if (preString.endsWith("#")) {
				preString = preString.substring(0, preString.length()-1);				
			}else{
				appendPos = 0;
			}
		} else {
			appendPos = 0;
		}

		NeteaseMusicUtils.logDebug("appendEditTextContent", " \n preContent :"+preString+" \n appendContent :"+text+" \n endContent :"+postString);
		// Replacing the whole text runs the TextWatcher callbacks again, which rebuild the spans
		// for the inserted content.
		editText.setText(preString + text + postString);
		try {
			editText.setSelection(appendPos+text.length()+currentPostion);
		} catch (IndexOutOfBoundsException ex) {
			// a selection past the end of the text is ignored
		}

		// Only when the emotion panel is closed; the icon and tag are also reset to the hidden
		// state.
		if (emotionView.getVisibility() == View.GONE) {
			// show the soft keyboard again after the insert
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					editText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) NeteaseMusicApplication
							.getInstance()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(editText, 0);
					updateEmotionIcon(true);
					emotionButton.setTag(0);
				}
			}, 200);

		}
	}
	private String buildMentionText(List<AtSomebodyEntry> atEntrys) {
		StringBuilder mentionText = new StringBuilder();
		for (int i = 0; i < atEntrys.size(); i++) {
			mentionText
					.append("@" + atEntrys.get(i).getNickname() + " ");
		}
		return mentionText.toString();
	}

	@Override
	public void onEmotionClick(String emotion) {
		// A null emotion becomes a DEL key press; any other value is inserted at the cursor as
		// text, which afterTextChanged() then renders as an image.
		if (emotion == null) {
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			editText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
		} else {
			editText.getText().insert(editText.getSelectionStart(), emotion);
		}
	}

	@Override
	public void onStop() {
		// Hides the soft keyboard before the fragment stops.
		hideKeyboard();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Drops pending delayed runnables so none touch the views after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void hideKeyboard() {
		if (getActivity() != null) {
			// No-op when the fragment is detached.
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					editText.getApplicationWindowToken(), 0);
		}
	}

}
