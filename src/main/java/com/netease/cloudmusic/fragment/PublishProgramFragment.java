/*
 * Runs a form for publishing a newly recorded program or for editing the name, description and
 * cover of an existing one. The intent's "type" extra picks the mode in onCreateView. Publish mode
 * previews the audio file through a PlaybackController, offers a scheduled publish time and embeds
 * a ShareSyncFragment. Edit mode hides those rows and fills the form from a Program extra. submit
 * checks the fields, then PublishTask does the work off the UI thread: it uploads the cover and
 * then updates the program or moves the file. Its finish step updates the program or starts an
 * upload and closes the activity.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.activity.ProgramUploadActivity;
import com.netease.cloudmusic.activity.PublishProgramActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.AnonymousLoginHelper;
import com.netease.cloudmusic.module.player.NeteaseAudioPlayer;
import com.netease.cloudmusic.service.upload.UploadManager;
import com.netease.cloudmusic.service.upload.UploadService;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PlayerSeekBarOld;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.PlaybackController;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Its fields are filled by the view callbacks and read later by PublishTask, which runs on this
 * instance's state (type, program, filePath, coverBitmap, onTimeMillis) instead of taking
 * parameters.
 */
public class PublishProgramFragment extends PhotoPickFragment {

    /**
     * Set only in onBitmapLoaded. Publish mode needs it before submitting, and in both modes it
     * decides whether PublishTask uploads coverBitmap or keeps the existing cover URL.
     */
    private boolean hasNewCover = false;
    private TextView onTimeText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private NeteaseMusicSimpleDraweeView coverView;
    private TextView nameText;
    private TextView descText;
    private SwitchCompat onTimeSwitch;
    /**
     * Zero means no scheduled time. Otherwise it holds the epoch milliseconds confirmed in the
     * date/time dialog, which was not earlier than the clock at confirmation. It is copied into
     * the LocalProgram's create time and drives the upload retry delay.
     */
    private long onTimeMillis;
    /**
     * Read once from the intent in onCreateView and compared later by submit, hasChanges and
     * PublishTask.
     */
    private int type;
    /**
     * Assigned only in the edit branch, so it stays null in publish mode, where it is still passed
     * as-is to UploadService.startUpload and ProgramUploadActivity.start.
     */
    private Program program;
    private PlayerSeekBarOld seekBar;
    /**
     * Path of the audio file in publish mode, used both for the preview player and as the source
     * that PublishTask renames into the program file location.
     */
    private String filePath;
    private Bitmap coverBitmap;
    /**
     * Created only in publish mode, so onDetach checks it for null before releasing.
     */
    private PlaybackController programPlayer;
    /**
     * Child fragment added only in publish mode, and PublishTask reads the selected share types
     * from it.
     */
    private ShareSyncFragment syncShareFragment;
    private boolean isNightMode = false;

    /**
     * Left empty because all setup happens in onCreateView from the hosting activity's intent
     * extras.
     */
    @Override
    public void loadData(Bundle bundle) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_publish_program, null);
        // The theme is read once here, and the night-mode row backgrounds at the end of
        // onCreateView depend on it.
        isNightMode = getThemeManager().isNightTheme();
        applyBackground(v);
        seekBar = (PlayerSeekBarOld) v.findViewById(R.id.publishProgramSeekBar);
        // The thumb acts as a play/pause toggle. playOrPause is the state the user asked for, and
        // the seek bar's look is then set to what the player actually did.
        seekBar.setOnThumbClickLisener(new PlayerSeekBarOld.OnThumbClickListener() {
            @Override
            public void onThumbClick(boolean playOrPause) {
                LogWriter.logEvent("g521");
                if (playOrPause) {
                    // If play() reports failure, the requested state is flipped back to paused so
                    // the thumb does not show playing audio that isn't running.
                    boolean started = programPlayer.play();
                    if (!started) {
                        playOrPause = false;
                        PlaybackDialogs.showToastResId(R.string.playFailed);
                    }
                } else {
                    programPlayer.pause();
                }
                setPlaying(playOrPause);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player is only moved when the drag ends, not on every intermediate progress
                // step.
                programPlayer.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the time label follows the thumb. The player's own progress
                // callback leaves the bar alone while isTracking() is true, so the two don't
                // fight.
                if (fromUser) {
                    currentTimeText.setText(formatTime(progress));
                }
            }
        });
        onTimeText = (TextView) v.findViewById(R.id.publishProgramOnTime);
        currentTimeText = (TextView) v.findViewById(R.id.publishProgramPlayCurrentTime);
        totalTimeText = (TextView) v.findViewById(R.id.publishProgramPlayTotalTime);
        coverView = (NeteaseMusicSimpleDraweeView) v.findViewById(R.id.publishProgramCover);
        ((View) coverView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToastResId(R.string.pleaseChangeCover);
            }
        });
        nameText = (TextView) v.findViewById(R.id.publishProgramName);
        descText = (TextView) v.findViewById(R.id.publishProgramDesc);
        ((View) nameText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit fragment receives the current text together with a length limit, hint
                // and title from resources. setName and setDescription below are the public ways
                // to write text back into these rows.
                Bundle bundle = new Bundle();
                bundle.putString("content", nameText.getText().toString());
                bundle.putInt("maxCount",
                        getResources().getInteger(R.integer.programNameMaxLen));
                bundle.putString("hint", getString(R.string.programNameHint));
                bundle.putString("title",
                        getString(R.string.headerTitleModifyProgramName));
                TextEditFragment nameEditFragment = (TextEditFragment) Fragment.instantiate(
                        getActivity(), TextEditFragment.class.getName(), bundle);
                ((PublishProgramActivity) getActivity()).showEditFragment(nameEditFragment,
                        "EDIT_NAME_FRAGMENT_TAG");
            }
        });
        ((View) descText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-off as the name row, but it uses the multi-line editor and the
                // description length limit.
                Bundle bundle = new Bundle();
                bundle.putString("content", descText.getText().toString());
                bundle.putInt("maxCount",
                        getResources().getInteger(R.integer.programDescMaxLen));
                bundle.putString("hint",
                        getString(R.string.programDescHint));
                bundle.putString("title",
                        getString(R.string.headerTitleModifyProgramDesc));
                TextAreaEditFragment descEditFragment = (TextAreaEditFragment) Fragment.instantiate(
                        getActivity(), TextAreaEditFragment.class.getName(), bundle);
                ((PublishProgramActivity) getActivity()).showEditFragment(descEditFragment,
                        "EDIT_DESC_FRAGMENT_TAG");
            }
        });
        onTimeSwitch = (SwitchCompat) v.findViewById(R.id.publishProgramOnTimeCBSwitch);
        ((View) onTimeSwitch.getParent()).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logEvent("g522");
                final Calendar calendar = Calendar.getInstance();
                // The dialog reopens at the previously chosen time when one is stored, otherwise
                // at the current date and time.
                if (onTimeMillis != 0) {
                    calendar.setTimeInMillis(onTimeMillis);
                }
                final DatePicker datePicker = new DatePicker(getActivity());
                // setCalendarViewShown and setMinDate are guarded by an API 11 (Honeycomb) check
                // before they are called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    datePicker.setCalendarViewShown(false);
                }
                // Stops the picker's inner child views from taking focus.
                datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                datePicker
                        .init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DATE), null);
                final TimePicker timePicker = new TimePicker(getActivity());
                timePicker.setIs24HourView(true);
                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // If setMinDate throws IllegalArgumentException, the exception is only printed
                    // and the dialog still shows without a lower date bound. Past times are also
                    // rejected in onPositive.
                    try {
                        datePicker.setMinDate(System.currentTimeMillis());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                LinearLayout content = new LinearLayout(getActivity());
                content.setOrientation(LinearLayout.VERTICAL);
                content.addView(datePicker);
                content.addView(timePicker);
                // The date and time pickers are stacked vertically in one custom view, so a single
                // confirm reads both.
                DialogHelper.createThemedBuilder(getActivity())
                        .customView(content, true)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Whatever closes the dialog, the switch is made to mirror whether
                                // a time is stored. A cancel or a rejected past time leaves it as
                                // it was before the tap.
                                onTimeSwitch.setChecked(onTimeMillis != 0);
                            }
                        })
                        .title(R.string.pleaseDoChoice)
                        .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                final int year = datePicker.getYear();
                                final int month = datePicker.getMonth();
                                final int date = datePicker.getDayOfMonth();
                                final Calendar calendar = Calendar.getInstance();
                                // Hour and minute are set to 0 on the picked day and the picked
                                // time is then added in milliseconds. For example, 14:30 adds
                                // 14*3,600,000 + 30*60,000 = 52,200,000 ms, which stays well
                                // inside int range because the largest case, 23:59, adds
                                // 86,340,000.
                                calendar.set(year, month, date, 0, 0);
                                long on = calendar.getTimeInMillis();
                                on += timePicker.getCurrentHour() * 60 * 60 * 1000;
                                on += timePicker.getCurrentMinute() * 60 * 1000;
                                // A time already in the past is refused with a toast, and
                                // onTimeMillis keeps its old value.
                                if (on < System.currentTimeMillis()) {
                                    PlaybackDialogs.showToastResId(R.string.publishOnTimeLessThanNow);
                                    return;
                                }
                                onTimeMillis = on;
                                // Calendar months are zero-based, so month + 1 is shown. The text
                                // uses the hour and minute from the picker, not from the calendar.
                                onTimeText.setText(getResources()
                                        .getString(R.string.publishProgramTimeFormat, year,
                                                month + 1, date, timePicker.getCurrentHour(),
                                                timePicker.getCurrentMinute()));
                            }

                            @Override
                            public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        }).show();
            }
        });
        // When a time is set, tapping the switch clears it along with its label. When none is set,
        // the tap opens the picker by simulating a click on the row.
        onTimeSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onTimeMillis != 0) {
                    onTimeMillis = 0;
                    onTimeSwitch.setChecked(false);
                    onTimeText.setText(null);
                } else {
                    ((View) onTimeSwitch.getParent()).performClick();
                }
            }
        });
        // A missing "type" extra falls back to publish mode.
        type = getActivity().getIntent().getIntExtra("type", PublishProgramActivity.TYPE_PUBLISH);
        // Edit mode hides the preview player, the scheduled-time row and their divider lines,
        // because only the metadata can change.
        if (type == ApplyForRadioActivity.TYPE_EDIT_PROGRAM) {
            v.findViewById(R.id.playContainer).setVisibility(View.GONE);
            v.findViewById(R.id.line1).setVisibility(View.GONE);
            v.findViewById(R.id.line2).setVisibility(View.GONE);
            v.findViewById(R.id.publishOnTimeContainer).setVisibility(View.GONE);
            v.findViewById(R.id.line3).setVisibility(View.GONE);
            program = (Program) getActivity().getIntent().getSerializableExtra("program");
            // Without a program there is nothing to edit, so the activity is closed. The early
            // return also skips the night-mode styling below.
            if (program == null) {
                getActivity().finish();
                PlaybackDialogs.showToastResId(R.string.unknownErr);
                return v;
            }
            descText.setText(program.getIntroduction());
            nameText.setText(program.getName());
            FrescoImageHelper.setImage(coverView, program.getCoverUrl());
        } else {
            filePath = getActivity().getIntent().getStringExtra("filepath");
            // A blank audio path ends the activity the same way, before any player is created.
            if (StringUtils.isBlank(filePath)) {
                PlaybackDialogs.showToastResId(R.string.unknownErr);
                getActivity().finish();
                return v;
            }
            // The player callbacks keep the seek bar and time label in sync with playback and set
            // the thumb's playing or paused look.
            programPlayer = new PlaybackController(getActivity(), new PlaybackController.PlaybackListener() {
                @Override
                public void onProgress(int progress, int total) {
                    // Progress updates are dropped while the user drags, so the thumb stays under
                    // the finger.
                    if (!seekBar.isTracking()) {
                        seekBar.setProgress(progress);
                        currentTimeText.setText(formatTime(seekBar.getProgress()));
                    }
                }

                @Override
                public void onPlayPause() {
                    setPlaying(false);
                }

                @Override
                public void onPlayStart() {
                    setPlaying(true);
                }
            });
            // Both completion and error rewind the UI to 0:00 in the paused state. onError returns
            // true to report the error as handled.
            programPlayer.playUri(filePath, new NeteaseAudioPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(NeteaseAudioPlayer player) {
                    resetPlayer();
                }
            }, new NeteaseAudioPlayer.OnErrorListener() {
                @Override
                public boolean onError(NeteaseAudioPlayer player, int what, int extra) {
                    resetPlayer();
                    return true;
                }
            }, new NeteaseAudioPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(NeteaseAudioPlayer player) {
                    // The seek bar max is the duration in milliseconds, so seek positions,
                    // progress callbacks and formatTime all use the same unit.
                    seekBar.setMax(player.getDuration());
                    totalTimeText.setText(formatTime(player.getDuration()));
                }
            });
            final FragmentActivity activity = getActivity();
            // A FrameLayout with a fixed id is added under the form to host the share fragment,
            // 20dp below the previous row.
            final FrameLayout wrapper = new FrameLayout(activity);
            final int id = R.id.syncShareContainer;
            wrapper.setId(id);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = NeteaseMusicUtils.dip2px(20);
            ((LinearLayout) v.findViewById(R.id.container)).addView(wrapper, lp);
            syncShareFragment = (ShareSyncFragment) Fragment.instantiate(activity,
                    ShareSyncFragment.class.getName());
            // The share fragment goes through the child fragment manager, which is why
            // onActivityResult forwards some request codes to the child fragments.
            getChildFragmentManager().beginTransaction().replace(id, syncShareFragment)
                    .commit();
        }
        // In night mode each row container is given the night selector background.
        // setBackgroundDrawableKeepPadding is used for this rather than a plain setBackground
        // call.
        if (isNightMode) {
            DeviceUtils.setBackgroundDrawableKeepPadding(
                    (LinearLayout) v.findViewById(R.id.playContainer), getContext()
                            .getResources().getDrawable(R.drawable.list_selector_white_night));
            DeviceUtils
                    .setBackgroundDrawableKeepPadding(
                            (LinearLayout) v.findViewById(R.id.publishOnTimeContainer),
                            getContext().getResources().getDrawable(
                                    R.drawable.list_selector_white_night));
            DeviceUtils
                    .setBackgroundDrawableKeepPadding(
                            (LinearLayout) v.findViewById(R.id.publishProgramDescContainer),
                            getContext().getResources().getDrawable(
                                    R.drawable.list_selector_white_night));
            DeviceUtils
                    .setBackgroundDrawableKeepPadding(
                            (LinearLayout) v.findViewById(R.id.publishProgramNameContainer),
                            getContext().getResources().getDrawable(
                                    R.drawable.list_selector_white_night));
            DeviceUtils
                    .setBackgroundDrawableKeepPadding(
                            (LinearLayout) v.findViewById(R.id.publishProgramCoverContainer),
                            getContext().getResources().getDrawable(
                                    R.drawable.list_selector_white_night));
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for the anonymous-login request and for request code 10011 go to every child
        // fragment. All other codes go to the photo-pick handling in the superclass.
        if (requestCode == AnonymousLoginHelper.REQUEST_CODE
                || requestCode == 10011) {
            // these results are handed to the child fragments
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (int i = 0, j = fragments.size(); i < j; i++) {
                fragments.get(i).onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Public entry point for putting edited description text back into the form.
     */
    public void setDescription(String description) {
        descText.setText(description);
    }

    /**
     * Public entry point for putting an edited name back into the form.
     */
    public void setName(String name) {
        nameText.setText(name);
    }

    public void submit() {
        // Checks run in order: cover (only when publishing), then name, then description. Only the
        // first failure is shown, and whitespace-only text counts as empty through isBlank.
        if (!hasNewCover && type == PublishProgramActivity.TYPE_PUBLISH) {
            PlaybackDialogs.showToastResId(R.string.programCoverEmpty);
        } else if (StringUtils.isBlank(nameText.getText().toString())) {
            PlaybackDialogs.showToastResId(R.string.programNameEmpty);
        } else if (StringUtils.isBlank(descText.getText().toString())) {
            PlaybackDialogs.showToastResId(R.string.programDescEmpty);
        } else {
            // PublishTask shows a loading indicator and does the upload or file move on a
            // background thread.
            new PublishTask(getActivity(), PublishProgramFragment.this).executeTask();
        }
    }

    @Override
    protected void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap is ignored, so an earlier cover and hasNewCover stay as they were.
        if (bitmap != null) {
            coverBitmap = bitmap;
            hasNewCover = true;
            coverView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onImageObtained(Uri imageUri, int rotation) {
        if (imageUri != null) {
            // Only an image with a positive rotation is re-encoded. With rotation 0 the image goes
            // straight to cropping untouched.
            if (rotation > 0) {
                try {
                    // A scaled copy is loaded with 640 by 640 as the requested size and rotated
                    // about its centre, with filtering.
                    Bitmap bitmap = NeteaseMusicUtils.loadScaledBitmap(640, 640, imageUri);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
                    bitmap = Bitmap
                            .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                    if (bitmap != null) {
                        // The rotated JPEG at quality 75 overwrites the file behind imageUri, so
                        // the crop step reads the upright image.
                        FileOutputStream out = new FileOutputStream(imageUri.getPath());
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        } finally {
                            StreamUtils.closeQuietly(out);
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            startCrop(imageUri);
        }
    }

    /**
     * Publish mode always reports changes. In edit mode a new cover, or name or description text
     * that differs from the loaded program, counts as a change. program is non-null here because
     * edit mode finishes early without it.
     */
    public boolean hasChanges() {
        return type == PublishProgramActivity.TYPE_PUBLISH
                || hasNewCover
                || !nameText.getText().toString()
                .equals(program.getName())
                || !descText.getText().toString()
                .equals(program.getIntroduction());
    }

    /**
     * The background step fills the fields below, and onPublishFinished reads them afterwards on
     * the UI thread.
     */
    class PublishTask extends NeteaseAsyncTask<Void, Void, Boolean> {

        String radioName;
        File radioFile;
        long coverDocId;
        String programName;
        String introduction;
        ArrayList<Long> songIds;
        ArrayList<Integer> shareTypes;

        /**
         * The task is tied to the fragment and shows the loading string while it runs.
         */
        public PublishTask(Context context, BaseFragment fragment) {
            super(context, R.string.loading);
            setFragment(fragment);
        }

        @Override
        protected Boolean publishInBackground(Void... params) {
            // Edit mode starts from the program's existing cover URL. Publish mode starts from
            // null, but submit has already required a new cover.
            String pureCoverUrl = null;
            if (type == PublishProgramActivity.TYPE_EDIT) {
                pureCoverUrl = program.getCoverUrl();
            }
            if (hasNewCover) {
                // A failed image upload ends the task with false before anything else is changed.
                pureCoverUrl = ApiClient.getInstance().uploadImage(coverBitmap);
                if (pureCoverUrl == null) {
                    return false;
                }
            }
            // The cover is sent as a doc id parsed from the URL. programName is trimmed, while the
            // edit request below sends the untrimmed name.
            coverDocId = ImageUrlUtils.parseDocId(pureCoverUrl);
            programName = nameText.getText().toString().trim();
            introduction = descText.getText().toString();
            if (type == PublishProgramActivity.TYPE_EDIT) {
                // Only when the server confirms does the in-memory program take the new values, so
                // the later broadcast carries what was saved.
                boolean success = ApiClient.getInstance().updateProgram(
                        program.getId(), nameText.getText().toString(), coverDocId,
                        descText.getText().toString());
                if (success) {
                    program.setName(nameText.getText().toString());
                    program.setCoverUrl(pureCoverUrl);
                    program.setIntroduction(descText.getText().toString());
                }
                return success;
            } else {
                Intent intent = PublishProgramFragment.this.getActivity().getIntent();
                radioName = intent.getStringExtra("radioName");
                // The destination path is built from the radio name extra and the trimmed program
                // name.
                radioFile = new File(AppConstants.getProgramFilePath(radioName, programName));
                songIds = (ArrayList<Long>) intent
                        .getSerializableExtra("musicIds");
                // Non-positive song ids are removed through the iterator, so the list is not
                // changed behind the loop.
                if (songIds != null && songIds.size() > 0) {
                    final Iterator<Long> iterator = songIds.iterator();
                    while (iterator.hasNext()) {
                        final Long id = iterator.next();
                        if (id <= 0) {
                            iterator.remove();
                        }
                    }
                }
                // The share selection is saved before the file move, so it is recorded even when
                // the rename fails.
                shareTypes = syncShareFragment.getSelectedSnsTypes();
                AccountBindingHelper.saveShareRecord(shareTypes);
                // The rename's success is the task result. A false result leads to the generic
                // failure toast.
                return new File(filePath).renameTo(radioFile);
            }
        }

        @Override
        protected void onPublishFinished(Boolean result) {

            // Edit mode: on success the activity is closed and an UPDATE_PROGRAM local broadcast
            // with the updated program is sent. On failure only a toast is shown.
            if (type == PublishProgramActivity.TYPE_EDIT) {
                PlaybackDialogs.showToastResId(result ? R.string.updateProgramSuc
                        : R.string.updateProgramFail);
                if (result) {
                    PublishProgramFragment.this.getActivity().finish();
                    Intent intent = new Intent("com.netease.cloudmusic.action.UPDATE_PROGRAM");
                    intent.putExtra("program", program);
                    LocalBroadcastManager.getInstance(PublishProgramFragment.this.getActivity()).sendBroadcast(
                            intent);
                }
            } else {
                if (result) {
                    final Activity activity = PublishProgramFragment.this.getActivity();
                    // The radio id comes from the intent and defaults to 0 when the extra is
                    // missing.
                    final long radioId = activity.getIntent().getLongExtra("radioId", 0L);
                    // The LocalProgram is built entirely from the values PublishTask collected,
                    // plus the renamed file's name and path.
                    LocalProgram lp = new LocalProgram();
                    lp.setFileName(radioFile.getName());
                    lp.setFilePath(radioFile.getPath());
                    lp.setName(programName);
                    lp.setIntroduction(introduction);
                    lp.setCoverDocId(coverDocId);
                    if (songIds != null && songIds.size() > 0) {
                        lp.setSongIds(songIds);
                    }
                    Radio radio = new Radio();
                    radio.setRadioId(radioId);
                    radio.setName(radioName);
                    lp.setRadio(radio);
                    lp.setShareTypes(shareTypes);
                    final MusicInfo musicInfo = new MusicInfo();
                    // The file size is read from the new location after the rename.
                    musicInfo.setCurrentfilesize(radioFile.length());
                    lp.setMainSong(musicInfo);
                    // The create time is the scheduled time, or 0 when none was chosen.
                    lp.setCreateTime(onTimeMillis);
                    UploadService.startUpload(program, lp, false);
                    // For a scheduled program the upload manager retries after the remaining
                    // delay. For example, a time two hours ahead gives 7,200,000 ms.
                    if (onTimeMillis > 0) {
                        UploadManager.getInstance().scheduleRetry(
                                onTimeMillis - System.currentTimeMillis());
                    }
                    ProgramUploadActivity.start(program, lp);
                    // When the network type is not 2, a toast says the program has been saved for
                    // automatic upload.
                    if (NeteaseMusicApplication.getInstance().getNetworkType() != 2) {
                        PlaybackDialogs.showToastResId(R.string.programSavedAutoUploadInWifi);
                    }
                    activity.finish();
                } else {
                    PlaybackDialogs.showToastResId(R.string.operatFail);
                }
            }
        }
    }

    /**
     * The preview player is released when the fragment leaves its activity, and the thumb is reset
     * to its paused look.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (programPlayer != null) {
            programPlayer.releasePlayer();
        }
        setPlaying(false);
    }

    /**
     * Turns milliseconds into zero-padded minutes and seconds. For example, 125,000 ms gives 125
     * s, which shows as "02:05". Minutes are not capped at 60, so 3,725,000 ms shows as "62:05".
     */
    private String formatTime(int time) {
        int minute = time / 1000 / 60;
        int second = (time / 1000) % 60;
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Rewinds only the UI (label, bar and paused look) and leaves the player itself alone.
     */
    private void resetPlayer() {
        setPlaying(false);
        currentTimeText.setText(formatTime(0));
        seekBar.setProgress(0);
    }

    /**
     * Changes only the thumb's look. The actual play and pause calls happen in the thumb listener.
     */
    private void setPlaying(boolean playing) {
        if (playing) {
            seekBar.showPlaying();
        } else {
            seekBar.showPaused();
        }
    }
}
