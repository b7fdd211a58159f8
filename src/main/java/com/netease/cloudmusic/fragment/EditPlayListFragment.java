/*
 * Edits an existing playlist's cover, name, description and tags in one view flipper, where
 * switchMode picks the page: 0 is the summary, 1 the name editor, 2 the description editor and 3
 * the tag picker. loadData takes the PlayList from the arguments and calls bindListeners, which
 * fills the summary, so it must run after onCreateView has looked up the views. Name, description
 * and tag changes go through UpdatePlayListTask, and a successful name or description update is
 * written back into playList and the summary. A picked image is rotated if needed, cropped, and
 * uploaded through UploadImageTask. Changes set dirty, and onStop then reports the playlist as
 * changed.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.adapter.ClassificationTagAdapter;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.UploadImageTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.FlowLayout;
import com.netease.cloudmusic.ui.LoadingDialog;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.NeteaseMusicViewFlipper;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EditPlayListFragment extends ImagePickerFragment implements View.OnClickListener {
	/**
	 * Only switchMode writes this, and in the same call it invalidates the activity's options
	 * menu; getMode reads it back.
	 */
	private int mode = -1; // -1 信息页 0编辑名字 1编辑描述, 2编辑标签
	private NeteaseMusicViewFlipper flipper;
	
	private LinearLayout coverLayout;
	private LinearLayout nameLayout;
	private LinearLayout tagsLayout;
	private LinearLayout descButtonLayout;
	
	private NeteaseMusicSimpleDraweeView coverImage;
	private TextView nameText;
	private EditText nameEdit;
	private EditText descEdit;
	private TextView descNumText;
    private TextView descDisplayText;

	private PagerListView<TagsEntry> tagsList;
	private ClassificationTagAdapter tagsAdapter;
	private TextView topHintText;
	private FlowLayout tagContainer;
	
	private PlayList playList;
	private LoadingDialog loadingDialog;
	private UploadImageTask coverUploadTask;
	
    /**
     * Set when a cover bitmap arrives, when tags are saved, or when the server accepts a name or
     * description; onStop stamps the update time and notifies while it is true, and nothing here
     * resets it.
     */
    private boolean dirty = false;

    /**
     * Read when the fragment is constructed and read again at the end of onCreateView; initViews
     * runs before that re-read, while showTags runs after it.
     */
    private boolean nightMode = NeteaseMusicUtils.isNightTheme();

	/**
	 * Keeps descNumText at 1000 minus the description length, which can go negative;
	 * saveDescription parses that text back, so 1003 characters show -3 and are rejected.
	 */
	TextWatcher descWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String desc = s.toString();
			descNumText.setText("" + (1000-desc.length()));
		}
	};
	@Override
	public void loadData(Bundle args) {
		// A missing argument leaves playList null, and bindListeners then wires only the click
		// handlers, skipping the summary and the tag adapter setup.
		playList = (PlayList) args.getSerializable("playList");
		// Uses views found in initViews, so onCreateView must have run first.
		bindListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		loadingDialog = new LoadingDialog(getActivity());
		View v = inflater.inflate(R.layout.fragment_edit_playlist, null);
		initViews(v);
        nightMode = NeteaseMusicUtils.isNightTheme();
		return v;
	}
	/**
	 * Finds the views used later and applies day or night text and hint colors; no listeners are
	 * attached here.
	 */
	private void initViews(View v) {
		flipper = (NeteaseMusicViewFlipper) v.findViewById(R.id.editpl_container);
		
		descEdit = (EditText) v.findViewById(R.id.editpl_desc);
		descNumText = (TextView) v.findViewById(R.id.editpl_desc_num);
        descDisplayText = (TextView) v.findViewById(R.id.editpl_desc_dsp);

		tagContainer = (FlowLayout) v.findViewById(R.id.editpl_playListTagContainer);
		
		coverLayout = (LinearLayout) v.findViewById(R.id.editpl_change_cover);
		nameLayout = (LinearLayout) v.findViewById(R.id.editpl_change_name);
		tagsLayout = (LinearLayout) v.findViewById(R.id.editpl_change_tags);
		descButtonLayout = (LinearLayout) v.findViewById(R.id.editpl_change_desc_btn);
		
		coverImage = (NeteaseMusicSimpleDraweeView) v.findViewById(R.id.editpl_cover_img);
		nameText = (TextView) v.findViewById(R.id.editpl_name_text);
		nameEdit = (EditText) v.findViewById(R.id.editpl_name_edit);
		tagsList = (PagerListView<TagsEntry>) v.findViewById(R.id.tags_list);
		tagsList.setDivider(null);
        topHintText = (TextView) v.findViewById(R.id.top_hint);

        nameText.setTextColor(getResources().getColor( nightMode ? R.color.nightY7 : R.color.normalC5));
        descDisplayText.setTextColor(getResources().getColor( nightMode ? R.color.nightY7 : R.color.normalC5));
        nameEdit.setTextColor(getResources().getColor( nightMode ? R.color.nightY4 : R.color.normalC3));
        descEdit.setTextColor(getResources().getColor( nightMode ? R.color.nightY4 : R.color.normalC3));

        nameText.setHintTextColor(getResources().getColor( nightMode ? R.color.nightY7 : R.color.normalC6));
        descDisplayText.setHintTextColor(getResources().getColor( nightMode ? R.color.nightY7 : R.color.normalC6));
        nameEdit.setHintTextColor(getResources().getColor( nightMode ? R.color.nightY7 : R.color.normalC5));
        descEdit.setHintTextColor(getResources().getColor( nightMode ? R.color.nightY7 : R.color.normalC5));
	}
	/**
	 * Attaches the click handlers, fills the summary from playList, and prepares the tag adapter
	 * and its loader; the tags are fetched only when the tags page is opened.
	 */
	private void bindListeners() {
		descEdit.addTextChangedListener(descWatcher);
		coverLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		tagsLayout.setOnClickListener(this);
		descButtonLayout.setOnClickListener(this);
		if(playList == null)
			return;
		if(playList.getCoverUrl() != null)
			FrescoImageHelper.setImage(coverImage, playList.getCoverUrl());
		if(playList.getName() != null)
			nameText.setText(playList.getName());
		else 
			nameText.setText("");
		showTags(playList.getTags());

		if(playList.getDescription() != null) {
			descEdit.setText(playList.getDescription());
            // Cursor goes to the end so typing appends to the existing text.
            descEdit.setSelection(descEdit.getText().length());
            descDisplayText.setText(playList.getDescription());
		} else {
            descEdit.setText("");
            descDisplayText.setText("");
        }
		// Both tip strings receive 3 as the tag limit; onSelectionChanged refreshes the hint count
		// and onMaxSelected shows a toast.
		tagsAdapter = new ClassificationTagAdapter(getActivity());
		tagsAdapter.setListener(new ClassificationTagAdapter.TagSelectListener() {
			
			@Override
			public void onSelectionChanged() {
				topHintText.setText(getString(R.string.changeTagTip, 3, tagsAdapter.getSelectedCount()));
			}
			
			@Override
			public void onMaxSelected() {
				PlaybackDialogs.showToast(getActivity(), getString(R.string.changeTagOverTip, 3));
			}
		});
		topHintText.setText(getString(R.string.changeTagTip, 3, tagsAdapter.getSelectedCount()));
		tagsList.setAdapter(tagsAdapter);
        tagsList.setNeedThemeShadow(false);
		tagsList.setDataLoader(new PagerListView.DataLoader<TagsEntry>() {
			
			@Override
			public List<TagsEntry> fetchList() {
			    // The first entry of the server list is dropped before display; a null or empty
			    // list is returned unchanged.
			    List<TagsEntry> stdList = ApiClient.getInstance().getTagList();
                if(stdList != null && stdList.size() >= 1)
                    stdList.remove(0);
				
				return stdList;
			}
			
			@Override
			public void onLoadError(Throwable e) {
                // The load-failed empty view appears only when nothing was loaded before, so a
                // failed reload keeps the rows already shown.
                if(tagsAdapter.isEmpty())
			        tagsList.showEmptyView(R.string.loadFailClick, true);
			}
			
			@Override
			public void onDataLoaded(PagerListView<TagsEntry> list, List<TagsEntry> data) {
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v == coverLayout) {
			LogWriter.logEvent("h151");
			showImageSourceDialog(R.string.pleaseChangeCover);
		} else if(v == nameLayout) {
			LogWriter.logEvent("h152");
			switchMode(0);
		} else if(v == tagsLayout) {
			LogWriter.logEvent("h153");
			switchMode(2);
			// Preselects the playlist's current tags, then resets and reloads the list so each
			// visit fetches the tags again.
			tagsAdapter.setSelectedTags(playList.getTags());
			tagsList.resetState();
			tagsList.loadData();
		} else if(v == descButtonLayout || v == descDisplayText) {
			LogWriter.logEvent("h154");
			switchMode(1);
		}
	}
	
	/**
	 * Shows the flipper page for mode and sets the title; the two text editors also get the
	 * current playlist value, focus and a keyboard request, while -1 hides the keyboard. Values
	 * other than -1, 0, 1 and 2 only update mode and the menu.
	 */
	public void switchMode(final int mode) {
		this.mode = mode;
		((BaseActivity) getActivity()).invalidateOptionsMenu();
		final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		switch (mode) {
		case 0: 
			getActivity().setTitle(getString(R.string.plNameTitle));
			nameEdit.setText(playList.getName());
            nameEdit.setSelection(nameEdit.getText().length());
			flipper.setDisplayedChild(1);
			nameEdit.requestFocus();
			(new Timer()).schedule(new TimerTask() {
			    @Override
			    public void run() {
			        inputMethodManager.showSoftInput(nameEdit,0);
			    }
			}, 300);
			nameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// wide characters count twice toward the 40-unit limit
					int len = 0;
					for(int i = 0; i < s.length(); i++) {
						if(NeteaseMusicUtils.isWideChar(s.charAt(i)))
							len += 2;
						else
							len += 1;
						// At the first character that pushes the total past 40, the text is cut to
						// just before it. For example, 20 wide characters total 40 and stay, but a
						// 21st reaches 42 and is removed. The setText re-enters this watcher,
						// which then counts 40 or less and changes nothing.
						if(len > 40) {
							PlaybackDialogs.showToast(getActivity(), R.string.textNumExceedLimit);
							String editable = s.subSequence(0, i).toString();
							nameEdit.setText(editable);
					        nameEdit.setSelection(editable.length());
							break;
						}
					}
				}
			});
			
			break;
		case 1:
			getActivity().setTitle(getString(R.string.plDescTitle));
			descEdit.setText(playList.getDescription());
            descEdit.setSelection(descEdit.getText().length());
            descDisplayText.setText(playList.getDescription());
			flipper.setDisplayedChild(2);
			descEdit.requestFocus();
			(new Timer()).schedule(new TimerTask() {
			    @Override
			    public void run() {
			        inputMethodManager.showSoftInput(descEdit,0);
			    }
			}, 300);
			break;
		case -1:

			// The flipper's window token closes the keyboard whichever editor had focus.
			inputMethodManager.hideSoftInputFromWindow(flipper.getWindowToken(), 0);
			getActivity().setTitle(R.string.playListInfoEdit);
			flipper.setDisplayedChild(0);
			break;
		case 2:
			getActivity().setTitle(getString(R.string.plTagTitle));
			// Loading the tag data is started by onClick, not here.
			flipper.setDisplayedChild(3);

			break;
		}
	}

	public int getMode() {
		return mode;
	}
	/**
	 * Checks run in order: empty after trimming, display length over 40, special characters, then
	 * unchanged after formatPlayListName, which returns to the summary without a request.
	 * Otherwise it shows the dialog and starts the rename, which reads nameEdit again itself.
	 */
	public void saveName() {
		String name = nameEdit.getText().toString().trim();
		if(TextUtils.isEmpty(name)) {
			PlaybackDialogs.showToast(getActivity(), R.string.inputPlayListName);
		}else if(NeteaseMusicUtils.getDisplayLength(name) > 40){
			PlaybackDialogs.showToast(getActivity(), getString(R.string.inputPlayListNameTooLong, 40));
		} else if(NeteaseMusicUtils.containsSpecialChar(name)) {
			PlaybackDialogs.showToast(getActivity(), R.string.playlistNameContainsSpecialChar);
		} else if(NeteaseMusicUtils.formatPlayListName(name).equals(playList.getName())){
			switchMode(-1);
		} else {
			loadingDialog.show();
			new UpdatePlayListTask(getActivity(), 0).doExecute();
		}
	}

	/**
	 * Returns true only when an update was started; the only check is the remaining count kept by
	 * descWatcher.
	 */
	public boolean saveDescription() {
		boolean startUpdate = false;
		int remainCount = Integer.parseInt(descNumText.getText().toString());
		if(remainCount < 0) {
			PlaybackDialogs.showToastMessage(getString(R.string.inputPlayListDescTooLong, 1000));
		}
        else {
            // modify desc
            loadingDialog.show();
            new UpdatePlayListTask(getActivity(), 1).doExecute();
            startUpdate = true;
        }
        return startUpdate;
	}
	/**
	 * The playlist's tags, dirty and the summary chips are all updated before the request is sent,
	 * and no loading dialog is shown for this update.
	 */
	public void saveTags() {
		List<String> tags = tagsAdapter.getSelectedTags();
		if(tags.size() > 3) {
			PlaybackDialogs.showToast(getActivity(), getString(R.string.changeTagOverTip, 3));
		} else {
            // Reuses the existing list when there is one, else creates it; the request later sends
            // this same list object.
            if (playList.getTags()!= null)
			    playList.getTags().clear();
            else playList.setTags(new ArrayList<String>());
			playList.getTags().addAll(tags);
            new UpdatePlayListTask(getActivity(), 2).doExecute();
            dirty = true;
			showTags(tags);
			
		}
		
	}
	
	/**
	 * Rebuilds the summary tag row: one centered chip per tag, all sharing a single background
	 * drawable (tinted in night mode), or a single hint when the list is null or empty.
	 */
	private void showTags(List<String> tags) {
		tagContainer.removeAllViews();
		if(tags != null && tags.size() > 0) {
			
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.blk_tag);
            if(isNightMode())
                ThemeUtils.tintDrawable(drawable, 0x0D000000);

			for(int i = 0; i < tags.size(); i++) {
				TextView text = new TextView(getActivity());
				text.setGravity(Gravity.CENTER);
				text.setBackgroundDrawable(drawable);
				text.setPadding(NeteaseMusicUtils.dpToPx(10),0,NeteaseMusicUtils.dpToPx(10), 0);
				text.setTextColor(getResources().getColor(nightMode ? R.color.nightY6 : R.color.tagTextColor));
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				text.setText(tags.get(i));
				tagContainer.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		} else {
			TextView hint = new TextView(getActivity());
			hint.setGravity(Gravity.CENTER);
			hint.setTextColor(getResources().getColor(nightMode ? R.color.nightY7 : R.color.tagTextColor));
			hint.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			hint.setText(R.string.inputPlayListTag);
			tagContainer.addView(hint);
		}
	}

	@Override
	protected void onBitmapLoaded(final Bitmap bitmap) {
		// dirty is set as soon as a bitmap arrives, before the upload result is known.
		if(bitmap != null) {
            dirty = true;
			Log.d("EditPlayListFragment", ">>>" + bitmap.getWidth() + "," + bitmap.getHeight());
			if(coverUploadTask != null)
				coverUploadTask.cancel(true);
			coverUploadTask = new UploadImageTask(getActivity(), 3, new UploadImageTask.UploadCallback() {
				
				@Override
				public void onUploaded(String url, int code) {
					// A non-blank URL makes the playlist take the parsed document id and the URL,
					// and the view shows the local bitmap instead of loading the URL; otherwise
					// only the failure toast appears.
					int msg = R.string.uploadCoverFailed;
					if(StringUtils.isNotBlank(url)) {
						playList.setCoverDocId(ImageUrlUtils.parseIdFromUrl(url));
						playList.setCoverUrl(url);
						coverImage.setImageBitmap(bitmap);
						msg = R.string.uploadCoverSuccess;
	                }
                    PlaybackDialogs.showToast(getActivity(), msg);
				}
			});
			coverUploadTask.doExecute(bitmap, playList.getId());
		}
	}
	@Override
	protected void onImageObtained(Uri uri, int rotate) {
		if(uri != null) {
			if(rotate > 0) {
				Bitmap bitmapToRotate = null;
				try {
					bitmapToRotate = NeteaseMusicUtils.decodeBitmap(640, 640, uri);
					  Matrix matrix = new Matrix();
					  //(2)使用Matrix.setRotate(float degrees, float px, float py)方法设置旋转参数 
					  matrix.setRotate(rotate, bitmapToRotate.getWidth()/2f, bitmapToRotate.getHeight()/2f);  
					  //(3)调用Bitmap.createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter)方法创建旋转后的图片 
					  Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapToRotate, 0, 0, bitmapToRotate.getWidth(), bitmapToRotate.getHeight(), matrix, true);  
					  if(rotatedBitmap != null) {
						  FileOutputStream out = new FileOutputStream(uri.getPath());
						  try {
							  rotatedBitmap.compress(CompressFormat.JPEG, 75, out);
						  } finally {
							  StreamUtils.closeQuietly(out);
						  }
					  }
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch(NullPointerException e) {
					e.printStackTrace();
				} catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			startCrop(uri);
		}
	}
	/**
	 * Runs one server update chosen by updateType and yields a status code: 200 unless the API
	 * call returns another code or throws an ApiException, whose code is used instead.
	 */
	class UpdatePlayListTask extends NeteaseAsyncTask<String, Void, Integer> {
		int updateType; //0 名字， 1描述，2标签
		public UpdatePlayListTask(Context context, int updateType) {
			super(context);
			this.updateType = updateType;
		}
		@Override
		protected Integer realDoInBackground(String... param) {
			int result = 200;
			try {
				if(updateType == 0) {
					// The text is read from the edit field when the task runs; realOnPostExecute
					// formats it the same way when storing it, and additionally trims the
					// description.
					result = ApiClient.getInstance().renamePlayList(playList.getId(), NeteaseMusicUtils.formatPlayListName(nameEdit.getText().toString()));
				} else if (updateType == 1) {
					result = ApiClient.getInstance().updatePlayListDescription(playList.getId(), NeteaseMusicUtils.formatDescription(descEdit.getText().toString()));
				} else if (updateType == 2) {
					result = ApiClient.getInstance().updatePlayListTags(playList.getId(), playList.getTags());
				}
			} catch (ApiException e) {
				result = e.getCode();
			}
			return result;
		}
		
		@Override
		protected void onError(Throwable e) {
			// Only the dialog is dismissed; mode is unchanged, so the editor stays visible.
			super.onError(e);
			loadingDialog.dismiss();
		}
		
		@Override
		protected void realOnPostExecute(Integer result) {
			loadingDialog.dismiss();
			if(result == 200) {
				if(updateType == 0){
					playList.setName(NeteaseMusicUtils.formatPlayListName(nameEdit.getText().toString()));
                    dirty = true;
					nameText.setText(playList.getName());
				} else if (updateType == 1){
                    String desc = NeteaseMusicUtils.formatDescription(descEdit.getText().toString()).trim();
					playList.setDescription(desc);
                    descDisplayText.setText(playList.getDescription());
                    dirty = true;
				}
				switchMode(-1);
			}
            else if(result == 514){
                PlaybackDialogs.showToast(R.string.highQualityPlaylistCanNotModify);
            }
            else if(result == 407){
                PlaybackDialogs.showToast(getActivity(), R.string.invalidWord);
            }
		}
		
	}

    @Override
    public void onStop() {
        super.onStop();
        if(dirty){
            playList.setUpdateTime(System.currentTimeMillis());
            NeteaseMusicUtils.notifyDataChanged(getActivity(), 3, 12, playList);
        }
    }
}
