/*
 * Shows a form for applying for a new radio or, when the launching intent's "type" extra is
 * TYPE_UPDATE, editing an existing one passed as the "radio" extra. Name, description and category
 * are edited on other screens opened from the form's rows, and the public setters write values
 * into the form. The cover comes from the ImagePickerFragment flow: onImageObtained straightens
 * the picked file and starts cropping, and onBitmapLoaded keeps the result. Submit checks the
 * fields in a fixed order, then SubmitRadioTask uploads a changed cover, calls the apply or update
 * API, shows a toast and, on success, finishes the activity and sends a local broadcast with the
 * radio.
 */
package com.netease.cloudmusic.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.ApplyForRadioActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.FlowLayout;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ApplyForRadioFragment extends ImagePickerFragment {
    private CheckBox privacyCheckBox;
    private NeteaseMusicSimpleDraweeView coverImage;
    private TextView nicknameView;
    private TextView radioNameView;
    private TextView radioInfoView;
    private FlowLayout categoryLayout;
    private VFaceImage userFaceImage;

    /**
     * Holds the chosen category's name and id. A categoryId of 0 means no category: submit refuses
     * it, and in update mode it lets the radio's own category be loaded.
     */
    private String category;
    private long categoryId;
    private boolean nightMode = false;

    /**
     * Read in onCreateView from the intent's "type" extra, defaulting to TYPE_APPLY. It decides
     * which checks run, whether a radio is preloaded, which API the task calls and which messages
     * and broadcast follow.
     */
    private int mode;
    /**
     * Set only by onBitmapLoaded. In apply mode submit is refused without it, and the task uploads
     * coverBitmap only when it is true.
     */
    private boolean coverChanged = false;
    private Bitmap coverBitmap;

    /**
     * In update mode this is the radio from the intent. After a successful apply the task replaces
     * it with the radio the server returns, and it is sent as the broadcast's "radio" extra.
     */
    private Radio radio;
    private TextView submitBtn;

    @Override
    public void loadData(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_applyforradio, null);
        applyBackground(view);

        userFaceImage = (VFaceImage) view.findViewById(R.id.userFaceImage);
        userFaceImage.loadBadge(SessionManager.getInstance().getProfile().getAuthStatus(),
                SessionManager.getInstance().getProfile().getAvatarUrl(), SessionManager.getInstance().getProfile().getUserType());

        submitBtn = (TextView) view.findViewById(R.id.submitBtn);
        // Read before launchGallery and the tint steps below, because both depend on it.
        nightMode = getThemeManager().isNightTheme();
        submitBtn.setBackgroundDrawable(NeteaseMusicUtils.createStateDrawable(getActivity(),
                R.drawable.rdi_btn_blue, R.drawable.rdi_btn_blue_prs, -1, -1));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order: cover (apply mode only), name, category,
                // description, privacy box. The first one that fails shows its toast and stops.
                // For example, in update mode a blank name gives radioNameEmpty even though the
                // cover was never changed.
                if (mode == ApplyForRadioActivity.TYPE_APPLY) {
                    LogWriter.logEvent("");
                }
                if (!coverChanged && mode == ApplyForRadioActivity.TYPE_APPLY) {
                    PlaybackDialogs.showToastResId(R.string.radioCoverEmpty);
                    return;
                }
                if (StringUtils.isBlank(radioNameView.getText().toString())) {
                    PlaybackDialogs.showToastResId(R.string.radioNameEmpty);
                    return;
                }
                if (categoryId == 0) {
                    PlaybackDialogs.showToastResId(R.string.radioCategoryEmpty);
                    return;
                }
                if (StringUtils.isBlank(radioInfoView.getText().toString())) {
                    PlaybackDialogs.showToastResId(R.string.radioDescEmpty);
                    return;
                }
                if (!privacyCheckBox.isChecked()) {
                    PlaybackDialogs.showToastResId(R.string.pleaseAgreePrivacy);
                    return;
                }

                // The task runs in the background with a loading message, and its Boolean result
                // reaches showResult.
                new SubmitRadioTask(getActivity(), ApplyForRadioFragment.this).doExecute(new Void[0]);
            }
        });

        privacyCheckBox = (CheckBox) view.findViewById(R.id.agreePrivacy);
        String tipStr = "  " + getResources().getString(R.string.radioPrivacy);
        SpannableString spanStr = new SpannableString(tipStr);
        spanStr.setSpan(new PrivacyRuleSpan(),
                tipStr.indexOf(""), tipStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyCheckBox.setText(spanStr);
        // A ClickableSpan only gets clicks when the TextView has a movement method. Without this
        // line PrivacyRuleSpan.onClick would never run.
        privacyCheckBox.setMovementMethod(TextViewFixTouchConsume.SpanTouchMovement.getInstance());

        coverImage = (NeteaseMusicSimpleDraweeView) view.findViewById(R.id.radioCover);
        ((View) coverImage.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageSourceDialog(R.string.pleaseChangeCover);
            }
        });

        nicknameView = (TextView) view.findViewById(R.id.nickname);
        nicknameView.setText(SessionManager.getInstance().getProfile().getNickname());

        radioNameView = (TextView) view.findViewById(R.id.radioName);
        ((View) radioNameView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor gets the current text, a length limit from resources, a hint and a
                // title. The activity's addFragment shows it under its own tag.
                Bundle args = new Bundle();
                args.putString("content", radioNameView.getText().toString());
                args.putInt("maxCount", getResources().getInteger(R.integer.radioNameMaxLen));
                args.putString("hint", getString(R.string.radioNameHint));
                args.putString("title", getString(R.string.headerTitleModifyRadioName));
                TextEditFragment fragment = (TextEditFragment) TextEditFragment.instantiate(getActivity(), TextEditFragment.class.getName(), args);
                ((ApplyForRadioActivity) getActivity()).addFragment(fragment, "EDIT_NAME_FRAGMENT_TAG");
            }
        });
        categoryLayout = (FlowLayout) view.findViewById(R.id.radioCategory);
        ((View) ((View) categoryLayout.getParent()).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The category page gets the current id so it can show the present choice. Because
                // of replace with addToBackStack this fragment instance is kept, so its fields
                // survive while its view is rebuilt.
                args.putLong("selectedId", categoryId);
                args.putInt("type", mode);

                Fragment fragment = Fragment.instantiate(getActivity(), ApplyForRadioFragment2.class.getName(), args);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "EDIT_CATEGORY_FRAGMENT_TAG").addToBackStack(null).commit();
            }
        });
        radioInfoView = (TextView) view.findViewById(R.id.radioInfo);
        ((View) radioInfoView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("content", radioInfoView.getText().toString());
                args.putInt("maxCount", getResources().getInteger(R.integer.radioDescMaxLen));
                args.putString("hint", getString(R.string.radioDescHint));
                args.putString("title", getString(R.string.headerTitleModifyRadioDesc));
                TextAreaEditFragment fragment = (TextAreaEditFragment) TextAreaEditFragment.instantiate(getActivity(), TextAreaEditFragment.class.getName(), args);
                ((ApplyForRadioActivity) getActivity()).addFragment(fragment, "EDIT_DESC_FRAGMENT_TAG");
            }
        });

        // Read after the listeners are set up. That is fine because they read mode only when
        // clicked.
        mode = getActivity().getIntent().getIntExtra("type", ApplyForRadioActivity.TYPE_APPLY);
        if (mode == ApplyForRadioActivity.TYPE_UPDATE) {
            view.findViewById(R.id.userFaceImageContainer).setVisibility(View.GONE);
            privacyCheckBox.setVisibility(View.GONE);
            radio = (Radio) getActivity().getIntent().getSerializableExtra("radio");
            // With no radio in the intent the activity is finished and the view is returned early.
            // This skips the category tag and the night-mode tinting.
            if (radio == null) {
                getActivity().finish();
                PlaybackDialogs.showToastResId(R.string.unknownErr);
                return view;
            }
            radioInfoView.setText(radio.getDesc());
            radioNameView.setText(radio.getName());
            // the form's view is made anew when the category page closes: the category picked there stays
            if (categoryId == 0) {
                category = radio.getCategory();
                categoryId = radio.getCategoryId();
            }
            FrescoImageHelper.setImage(coverImage, radio.getPicUrl());
        }
        // the form's view is made anew when the category page closes: the cover picked before shows again
        if (coverBitmap != null) {
            coverImage.setImageBitmap(coverBitmap);
        }

        // Runs after the update-mode preload, so the tag shows the radio's category or the one
        // chosen earlier.
        launchGallery();

        // In night mode the submit button and each row container get night backgrounds.
        // setBackgroundDrawableKeepPadding keeps the rows' padding.
        if (nightMode) {
            ThemeUtils.tintDrawable(submitBtn.getBackground(), getResources().getColor(R.color.nightY9));

            DeviceUtils.setBackgroundDrawableKeepPadding((LinearLayout) view.findViewById(R.id.radioCoverLinearLayoutContainer), getContext().getResources().getDrawable(R.drawable.list_selector_white_night));
            DeviceUtils.setBackgroundDrawableKeepPadding((LinearLayout) view.findViewById(R.id.radioNameLinearLayoutContainer), getContext().getResources().getDrawable(R.drawable.list_selector_white_night));
            DeviceUtils.setBackgroundDrawableKeepPadding((LinearLayout) view.findViewById(R.id.radioCategoryLinearLayoutContainer), getContext().getResources().getDrawable(R.drawable.list_selector_white_night));
            DeviceUtils.setBackgroundDrawableKeepPadding((LinearLayout) view.findViewById(R.id.radioInfoLinearLayoutContainer), getContext().getResources().getDrawable(R.drawable.list_selector_white_night));
            DeviceUtils.setBackgroundDrawableKeepPadding((RelativeLayout) view.findViewById(R.id.userFaceImageContainer), getContext().getResources().getDrawable(R.drawable.list_selector_white_night));
        }
        return view;
    }

    // Rebuilds the category tag, or an empty hint when no category is chosen
    private void launchGallery() {
        // Clearing first means repeated calls through setCategory always leave exactly one child:
        // either the tag or the empty hint.
        categoryLayout.removeAllViews();
        if (StringUtils.isNotBlank(category)) {
            CustomThemeTextView categoryView = new CustomThemeTextView(getActivity());
            categoryView.setGravity(Gravity.CENTER);
            categoryView.setBackgroundResource(R.drawable.blk_tag);
            categoryView.setPadding(NeteaseMusicUtils.dpToPx(10.0F), 0, NeteaseMusicUtils.dpToPx(10.0F), 0);
            categoryView.setTextColor(getResources().getColor(R.color.tagTextColor));
            categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            categoryView.setText(category);
            if (nightMode) {
                ThemeUtils.tintDrawable(categoryView.getBackground(), 0x0D000000);
            }
            categoryLayout.addView(categoryView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            CustomThemeTextView categoryView = new CustomThemeTextView(getActivity());
            categoryView.setGravity(Gravity.CENTER);
            categoryView.setTextColor(getResources().getColor(R.color.mainTextSongInfoColor));
            categoryView.setHintTextColor(getResources().getColor(R.color.mainTextSongInfoColor));
            categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            categoryView.setHint(R.string.empty);
            if (nightMode) {
                ThemeUtils.tintDrawable(categoryView.getBackground(), 0x0D000000);
            }
            categoryLayout.addView(categoryView);
        }
    }

    // Returns true when the form differs from its initial state
    public boolean launchCamera() {
        // Apply mode counts any cover, name, description or category as a change. Update mode
        // compares against the radio and so needs radio to be non-null. For example, apply mode
        // with only categoryId set to 7 returns true, while update mode with every field still
        // equal to the radio returns false.
        boolean unModified = false;
        if (mode == ApplyForRadioActivity.TYPE_APPLY) {
            if (coverChanged || StringUtils.isNotBlank(radioNameView.getText().toString())
                    || StringUtils.isNotBlank(radioInfoView.getText().toString()) || categoryId != 0)
                unModified = true;
            else
                unModified = false;
        } else {
            if (coverChanged || !radioNameView.getText().toString().equals(radio.getName())
                    || !radioInfoView.getText().toString().equals(radio.getDesc()) || categoryId != radio.getCategoryId())
                unModified = true;
            else
                unModified = false;
        }
        return unModified;
    }

    /**
     * This and the two setters below use views made in onCreateView, so they must only be called
     * after it has run.
     */
    public void setCategory(String category, long categoryId) {
        this.category = category;
        this.categoryId = categoryId;
        launchGallery();
    }

    public void setRadioDesc(String radioDesc) {
        radioInfoView.setText(radioDesc);
    }

    public void setRadioName(String radioName) {
        radioNameView.setText(radioName);
    }

    @Override
    protected void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap is ignored, so the earlier cover and coverChanged stay as they were.
        if (bitmap != null) {
            coverBitmap = bitmap;
            coverChanged = true;
            coverImage.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onImageObtained(Uri imageUri, int rotation) {
        if (imageUri != null) {
            // Only a positive rotation rewrites the file. The image is loaded scaled to 640x640
            // bounds, rotated about its centre and saved back over the same path as JPEG at
            // quality 75, so the crop step sees an upright image. If loading or writing fails, the
            // error is only printed.
            if (rotation > 0) {
                try {
                    Bitmap bitmap = NeteaseMusicUtils.loadScaledBitmap(640, 640, imageUri);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation, bitmap.getWidth() / 2F, bitmap.getHeight() / 2F);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(imageUri.getPath());
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        } finally {
                            StreamUtils.closeQuietly(out);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                } catch (OutOfMemoryError ome) {
                    ome.printStackTrace();
                }
            }
            // Cropping starts for every non-null uri, whether or not the rotation step worked.
            startCrop(imageUri);
        }
    }

    class PrivacyRuleSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
            // In night mode the link colour follows the theme's nightY9 colour; otherwise it is a
            // fixed colour.
            ds.setColor(nightMode ? getResources().getColor(R.color.nightY9) : 0xFF4EA1D1);
        }

        @Override
        public void onClick(View v) {
            EmbedBrowserActivity.startWithShareTarget(getActivity(), "http://radio-portal.example/radio/rule");
            // On API levels below 11 the click also toggles the checkbox, in addition to opening
            // the rules page.
            if (Build.VERSION.SDK_INT < 11) {
                privacyCheckBox.toggle();
            }
        }
    }

    class SubmitRadioTask extends NeteaseAsyncTask {
        /**
         * Filled by the apply or update call. showResult reads its int value to pick the failure
         * message.
         */
        PageValue pageValue = new PageValue();

        public SubmitRadioTask(Context context, BaseFragment fragment) {
            super(context, R.string.loading);
            setFragment(fragment);
        }

        @Override
        protected void realOnPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected Object realDoInBackground(Object[] params) {
            return submitRadio((Void[]) params);
        }

        protected Boolean submitRadio(Void... uselessP) {
            // The cover URL starts as the radio's current picture in update mode and as null in
            // apply mode. A changed cover replaces it with the upload's URL. A failed upload
            // returns false before any apply or update call.
            String coverUrl = null;
            if (mode == ApplyForRadioActivity.TYPE_UPDATE) {
                coverUrl = radio.getPicUrl();
            }
            if (coverChanged) {
                coverUrl = ApiClient.getInstance().uploadImage(coverBitmap);
                if (coverUrl == null)
                    return false;
            }

            // The server gets the image id parsed from the URL, not the URL itself.
            long coverImageId = ImageUrlUtils.parseIdFromUrl(coverUrl);
            boolean success;
            if (mode == ApplyForRadioActivity.TYPE_APPLY) {
                radio = ApiClient.getInstance().applyForRadio(radioNameView.getText().toString(), categoryId, radioInfoView.getText().toString(), coverImageId, pageValue);
                success = radio != null;
            } else {
                success = ApiClient.getInstance().updateRadio(radio.getRadioId(), radioNameView.getText().toString(), categoryId, radioInfoView.getText().toString(), coverImageId, pageValue);
                // After a successful update the local radio copy takes the form's values,
                // including the new cover URL, so the broadcast carries the edited radio.
                if (success) {
                    radio.setName(radioNameView.getText().toString());
                    radio.setDesc(radioInfoView.getText().toString());
                    radio.setCategory(category);
                    radio.setCategoryId(categoryId);
                    radio.setPicUrl(coverUrl);
                }
            }
            return success;
        }

        protected void showResult(Boolean success) {
            // On success the message is the apply or update success text, by mode. On failure a
            // pageValue int of 511 selects radioSame; otherwise the apply or update failure text
            // is shown.
            PlaybackDialogs.showToastResId(success ? (mode == ApplyForRadioActivity.TYPE_APPLY ? R.string.applyForRadioSuc : R.string.updateRadioSuc) : (pageValue.getIntValue() == 511 ? R.string.radioSame : (mode == ApplyForRadioActivity.TYPE_APPLY ? R.string.applyForRadioFail : R.string.updateRadioFail)));
            if (success) {
                // On success the activity is finished and a local broadcast is sent. Its action
                // depends on the mode, and it carries the radio as its "radio" extra.
                getActivity().finish();
                Intent intent = new Intent(mode == ApplyForRadioActivity.TYPE_APPLY ? "com.netease.cloudmusic.action.APPLY_FOR_RADIO" : "com.netease.cloudmusic.action.UPDATE_RADIO");
                intent.putExtra("radio", radio);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }
}
