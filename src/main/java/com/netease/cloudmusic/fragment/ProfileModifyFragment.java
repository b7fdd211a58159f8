/*
 * Lets the signed-in user edit their own profile: avatar, background image, nickname, gender,
 * region, signature, school and birthday. A clone of the session profile is the working copy, and
 * each editor writes into it. saveProfileIfChanged compares that copy with the session profile
 * and, if anything differs, starts a ProfileUpdateTask; otherwise it puts the host activity back
 * into edit mode 1. Nickname and signature are edited in child fragments that the host activity
 * shows, and those fragments call back through updateNickname and updateSignature. School changes
 * arrive through onActivityResult and are saved with their own task. Picked images go through
 * onImageObtained and onBitmapLoaded and are uploaded with UploadImageTask.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.BaseActivity;
import com.netease.cloudmusic.activity.MyBarcodeActivity;
import com.netease.cloudmusic.activity.ProfileModifyActivity;
import com.netease.cloudmusic.activity.SchoolChooseActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Province;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.ProfileUpdateTask;
import com.netease.cloudmusic.task.UpdateLocationTask;
import com.netease.cloudmusic.task.UploadImageTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.theme.ui.WheelView;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.ProvinceCityLoader;
import com.netease.cloudmusic.utils.StreamUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

public class ProfileModifyFragment extends ImagePickerFragment {
    /**
     * Avatar view, refreshed with the auth status, URL and user type from the working copy
     * whenever the avatar URL changes.
     */
    private VFaceImage avatarView;

    private TextView nicknameView;
    /**
     * Set only when the nickname row is tapped, so this getter returns null until that happens.
     */
    private NicknameEditFragment nicknameFragment;

    private TextView genderView;

    private TextView signatureView;
    /**
     * Signature editor fragment, created on each tap of the signature row; null until the first
     * tap.
     */
    private TextAreaEditFragment signatureFragment;

    private TextView schoolView;

    private TextView birthdayView;

    /**
     * Working copy of the session profile; all editors change this object, never the session one
     * directly.
     */
    private Profile profile;

    private boolean hasChanged = false;

    /**
     * Shared by avatar and background uploads, so starting either kind cancels whichever upload is
     * still pending.
     */
    private UploadImageTask avatarUploadTask;
    private ProfileUpdateTask profileSaveTask;
    /**
     * Kept so a newer school choice can cancel an unfinished save and onDestroy can cancel it.
     */
    private UpdateLocationTask schoolSaveTask;

    private TextView locationView;
    /**
     * Province names in wheel order; an index in the province wheel maps straight into this array.
     */
    private String[] provinceNames;
    private int selectedProvinceId = -1;
    private int selectedCityId = -1;

    private int pickTarget; //1: avatar, 2: background

    /**
     * Created in onCreateView; onDestroy clears any callbacks or messages queued on it.
     */
    private Handler handler;
    /**
     * Screen width in pixels, used as the lower bound of the width divisor when downsampling
     * background images.
     */
    private int screenWidth;

    private NeteaseMusicSimpleDraweeView bgImageView;

    public NicknameEditFragment getNicknameFragment() {
        return nicknameFragment;
    }

    public TextAreaEditFragment getSignatureFragment() {
        return signatureFragment;
    }

    /**
     * Updates only the label and the working copy; unlike updateSignature it does not start a save
     * by itself.
     */
    public void updateNickname(String nickname) {
        nicknameView.setText(nickname);
        profile.setNickname(nickname);
    }

    /**
     * Called by the signature editor; the save step also takes the user out of signature edit mode
     * when done.
     */
    public void updateSignature(String signature) {
        profile.setSignature(signature);
        saveProfileIfChanged();
    }

    /**
     * Leaves any child editor by switching the host activity to edit mode 1, hiding the keyboard
     * first; does nothing when the fragment is not active.
     */
    private void returnToProfile() {
        if (isFragmentActive()) {
            InputMethodManager imm = (InputMethodManager) NeteaseMusicApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                // Any view's token works for this window, and the signature view is always
                // inflated once onCreateView has run.
                imm.hideSoftInputFromWindow(signatureView.getWindowToken(), 0);
            }
            ((ProfileModifyActivity) getActivity()).setEditMode(1);
        }
    }

    /**
     * Compares the working copy with the session profile and either saves or simply leaves edit
     * mode.
     */
    private void saveProfileIfChanged() {

        // Without a session profile there is nothing to compare against, so it returns and the
        // activity keeps its current edit mode.
        if (SessionManager.getInstance().getProfile() == null) {
            return;
        }

        // School, avatar and background are not compared here because they are saved by their own
        // tasks.
        boolean shouldUpdate =
                !(SessionManager.getInstance().getProfile().getNickname().equals(profile.getNickname())
                        && sameSignature(SessionManager.getInstance().getProfile().getSignature(), profile.getSignature())
                        && SessionManager.getInstance().getProfile().getGender() == profile.getGender()
                        && SessionManager.getInstance().getProfile().getProvince() == profile.getProvince()
                        && SessionManager.getInstance().getProfile().getCity() == profile.getCity()
                        && SessionManager.getInstance().getProfile().getBirthday() == profile.getBirthday());

        if (shouldUpdate) {

            // Cancels an earlier save still in flight, so the latest copy of the profile is the
            // one that reaches the server.
            if (profileSaveTask != null) {
                profileSaveTask.cancel(true);
            }

            profileSaveTask = new ProfileUpdateTask(getActivity(), new ProfileUpdateTask.ProfileUpdateCallback() {
                @Override
                public void onComplete() {

                    // Shows the signature as the session now holds it after the update, rather
                    // than the text the user typed.
                    signatureView.setText(SessionManager.getInstance().getProfile().getSignature());
                    returnToProfile();
                }
            });
            profileSaveTask.updateProfile(new Profile[]{profile});
        } else {

            // Nothing differs, so no request is sent and the editor closes immediately.
            returnToProfile();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_modify, container, false);
        // applyBackground and isFragmentActive come from the parent fragment class and are used
        // here as inherited behaviour.
        applyBackground(v);

        handler = new Handler();
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // 复制一份用户当前信息做修改基础
        profile = SessionManager.getInstance().getProfile().clone();

        schoolView = (TextView) v.findViewById(R.id.profileModifySchool);
        String schoolName = profile.getSchoolName();
        schoolView.setText(StringUtils.isNotBlank(schoolName) ? schoolName : "");
        v.findViewById(R.id.profileModifySchoolContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logClick("m158");
                SchoolChooseActivity.start(getActivity());
            }
        });

        avatarView = (VFaceImage) v.findViewById(R.id.profileModifyAvatar);
        avatarView.setAvatar(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
        ((ViewGroup) avatarView.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logClick("m151");
                // pickTarget decides what onImageObtained does with the picked image, so it must
                // be set before the source dialog opens.
                pickTarget = 1;
                showImageSourceDialog(R.string.pleaseChangeAvatar);

            }
        });

        bgImageView = (NeteaseMusicSimpleDraweeView) v.findViewById(R.id.profileBgSmallImage);
        loadBackground(profile.getProfileBgUrl());
        v.findViewById(R.id.profileModifyBgContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logClick("m152");

                pickTarget = 2;
                showImageSourceDialog(R.string.pleaseChangeBg);
            }
        });

        nicknameView = (TextView) v.findViewById(R.id.profileModifyNickname);
        nicknameView.setText(profile.getNickname());
        nicknameView.setSelected(true);
        v.findViewById(R.id.profileModifyNicknameContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logClick("m153");

                Bundle args = new Bundle();
                // Arguments are read by NicknameEditFragment; the host activity uses edit mode 2
                // for nickname editing and rebuilds its menu to match.
                args.putInt("type", 3);
                args.putString("nickname", profile.getNickname());

                nicknameFragment = (NicknameEditFragment) Fragment.instantiate(getActivity(), NicknameEditFragment.class.getName(), args);
                ((ProfileModifyActivity) getActivity()).showFragment(nicknameFragment);
                ((ProfileModifyActivity) getActivity()).setEditMode(2);
                ((BaseActivity) getActivity()).invalidateOptionsMenu();
            }
        });
        v.findViewById(R.id.myBarcode).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logClick("m1191");
                MyBarcodeActivity.start(getActivity());

            }
        });

        Drawable drawable = AppCompatDrawableManager.get().getDrawable(getActivity(), R.drawable.vd_edit_icn_scan);
        // The scan icon is tinted darker in night mode and grey otherwise.
        ThemeUtils.tintDrawable(drawable, isNightMode() ? 0xff3e3f43 : 0xff888888);
        v.findViewById(R.id.myBarcodeIcon).setBackgroundDrawable(drawable);
        genderView = (TextView) v.findViewById(R.id.profileModifyGender);
        // UNKNOWN gender shows an empty label rather than text.
        String gender = "";
        if (profile.getGender() == Profile.GENDER.MALE) {
            gender = getString(R.string.genderMale);
        } else if (profile.getGender() == Profile.GENDER.FEMALE) {
            gender = getString(R.string.genderFemale);
        }
        genderView.setText(gender);
        v.findViewById(R.id.profileModifyGenderContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logClick("m154");

                final String[] genders = new String[] {
                        getString(R.string.genderMale),
                        getString(R.string.genderFemale),
                };

                // -1 leaves the dialog with no checked item when the gender is neither male nor
                // female.
                int selectedIndex = -1;
                if (profile.getGender() == Profile.GENDER.MALE) {
                    selectedIndex = 0;
                } else if (profile.getGender() == Profile.GENDER.FEMALE) {
                    selectedIndex = 1;
                }

                DialogHelper.showListDialog(getActivity(), null, genders, null, selectedIndex, new ChoiceListAdapter.ItemSelectListener() {
                    @Override
                    public void onItemSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        genderView.setText(genders[which]);
                        // With only two entries, which is 0 or 1 here; the UNKNOWN branch only
                        // covers other indices.
                        if (which == 0) {
                            profile.setGender(Profile.GENDER.MALE);
                        } else if (which == 1) {
                            profile.setGender(Profile.GENDER.FEMALE);
                        } else {
                            profile.setGender(Profile.GENDER.UNKNOWN);
                        }

                        saveProfileIfChanged();
                    }
                });

            }
        });

        locationView = (TextView) v.findViewById(R.id.profileModifyLocation);
        // A region is looked up first as a directly governed city, then as a special region, and
        // only then as an ordinary province plus city. For example, a province id that matches no
        // direct city and no special region shows as its province name, a space, and the city
        // name.
        Province.City directlyCity = ProvinceCityLoader.getInstance(getActivity()).findDirectCityById(profile.getProvince());
        if (directlyCity != null) {
            locationView.setText(getString(R.string.directlyCity) + " " + directlyCity.getCityName());
        } else {
            Province.City specialRegion = ProvinceCityLoader.getInstance(getActivity()).findSpecialCityById(profile.getProvince());
            if (specialRegion != null) {
                locationView.setText(getString(R.string.specialRegion) + " " + specialRegion.getCityName());
            } else {
                locationView.setText(ProvinceCityLoader.getInstance(getActivity()).getNameById(profile.getProvince()) +
                        " " + ProvinceCityLoader.getInstance(getActivity()).getCityNameInProvince(profile.getProvince(), profile.getCity()));
            }

        }

        // Loaded once per view creation and reused by every region dialog and by bindCityWheel.
        provinceNames = ProvinceCityLoader.getInstance(getActivity()).getProvinceNames();

        v.findViewById(R.id.profileModifyLocationContainer).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogWriter.logClick("m155");

                String location = locationView.getText().toString();
                // The label is split at its first space into province and city, so every branch
                // that writes locationView must keep the "province city" format.
                String province = location.substring(0, location.indexOf(" "));
                String city = location.substring(location.indexOf(" ") + 1, location.length());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View wheelLayout = inflater.inflate(R.layout.cities_layout, null);
                final WheelView provinceWheel = (WheelView) wheelLayout.findViewById(R.id.province);
                final WheelView cityWheel = (WheelView) wheelLayout.findViewById(R.id.city);

                // 前后各加2个无效数据
                provinceWheel.setOffset(2);
                cityWheel.setOffset(2);

                // The offset of 2 makes the wheel pad each end, while setSeletion and
                // getSeletedIndex work with indices into the list passed here.
                provinceWheel.setItems(Arrays.asList(provinceNames));

                // Falls back to the first province when the label's province text matches no name,
                // such as "directlyCity" labels.
                int selectionIndex = 0;
                for (int i = 0 ; i < provinceNames.length; i++) {
                    if (provinceNames[i].equals(province)) {
                        selectionIndex = i;
                        break;
                    }
                }
                provinceWheel.setSeletion(selectionIndex);

                bindCityWheel(cityWheel, selectionIndex, city);

                // Each province change rebuilds the city list with no preferred city, so the city
                // wheel falls back to its default position.
                provinceWheel.setOnWheelViewListener(new WheelView.WheelSelectionListener() {
                    @Override
                    public void onSelectionChanged(int index, String item) {
                        bindCityWheel(cityWheel, provinceWheel.getSeletedIndex());
                    }
                });

                DialogHelper.createThemedBuilder(getActivity())
                        .title(R.string.cityDialogTitle)
                        .customView(wheelLayout, false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                String provinceName = provinceWheel.getSeletedItem();
                                String cityName = cityWheel.getSeletedItem();
                                // Names are resolved back to ids through the loader, which is the
                                // same source that filled both wheels.
                                selectedProvinceId = ProvinceCityLoader.getInstance(getActivity()).getIdByName(provinceName);
                                selectedCityId = ProvinceCityLoader.getInstance(getActivity()).getCityIdInProvince(provinceName, cityName);
                                String[] cityNames = ProvinceCityLoader.getInstance(getActivity()).getCityNames(selectedProvinceId);
                                boolean cityFound = false;
                                // The profile is only changed when the chosen city really belongs
                                // to the chosen province; otherwise the dialog closes and nothing
                                // changes.
                                for (String s : cityNames) {
                                    if (cityName.equals(s)) {
                                        cityFound = true;
                                        break;
                                    }
                                }

                                if (cityFound) {
                                    // Written in "province city" form so the next tap can split it
                                    // again at the space.
                                    locationView.setText(provinceName + " " + cityName);

                                    profile.setProvince(selectedProvinceId);
                                    profile.setCity(selectedCityId);

                                    saveProfileIfChanged();
                                }
                            }
                        })
                        .show();
            }

        });

        signatureView = (TextView) v.findViewById(R.id.profileModifyDesc);

        if (profile.getSignature() != null) {
            // The regex \n matches line breaks, so a signature with several lines is shown on one
            // line.
            signatureView.setText(profile.getSignature().replaceAll("\\n", ""));
        } else {
            signatureView.setText("");
        }

        ((View) signatureView.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogWriter.logClick("m156");

                Bundle args = new Bundle();
                // The editor starts from the label text, which has had its line breaks removed;
                // allowCL is passed as false to the editor.
                args.putString("content", signatureView.getText().toString());
                args.putInt("maxCount", getResources().getInteger(R.integer.profileSignMaxCount));
                args.putString("hint", getString(R.string.profileModifyDescHint2));
                args.putString("title", getString(R.string.headerTitleModifyUserSign));
                args.putBoolean("allowCL", false);

                signatureFragment = (TextAreaEditFragment) Fragment.instantiate(getActivity(), TextAreaEditFragment.class.getName(), args);
                ((ProfileModifyActivity) getActivity()).showFragment(signatureFragment);
                ((ProfileModifyActivity) getActivity()).setEditMode(3);
                ((BaseActivity) getActivity()).invalidateOptionsMenu();
            }
        });

        birthdayView = (TextView) v.findViewById(R.id.profileModifyBirthday);
        // BIRTHDAY_NOTSET_VALUE marks a missing birthday and shows as an empty label.
        if (profile.getBirthday() == Profile.BIRTHDAY_NOTSET_VALUE) {
            birthdayView.setText("");
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(profile.getBirthday());
            // Calendar months start at 0, hence the +1; for example, 1990-01-05 in millis shows as
            // "1990-1-5".
            birthdayView.setText(String.format("%d-%d-%d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH)));
        }

        v.findViewById(R.id.profileModifyBirthdayContainer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite the name, this calendar holds the stored birthday and is later reused to
                // build the minimum date.
                final Calendar today = Calendar.getInstance();
                today.setTimeInMillis(profile.getBirthday());

                final DatePicker datePicker = new DatePicker(getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    datePicker.setCalendarViewShown(false);
                }
                // Blocking focus on descendants keeps the keyboard from opening on the picker's
                // text fields.
                datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                if (profile.getBirthday() == Profile.BIRTHDAY_NOTSET_VALUE) {
                    // With no birthday set, the picker starts at 1 January 1990 (month 0).
                    datePicker.init(1990, 0, 1, null);
                } else {
                    datePicker.init(today.get(Calendar.YEAR),
                            today.get(Calendar.MONTH),
                            today.get(Calendar.DAY_OF_MONTH),
                            null);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        // This runs after init, so reusing the calendar for 1 January 1950 does
                        // not affect the date already shown; setMinDate can throw
                        // IllegalArgumentException, which is only logged.
                        today.set(1950, 0, 1, 0, 0, 0);
                        datePicker.setMinDate(today.getTimeInMillis());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                DialogHelper.createThemedBuilder(getActivity())
                        .customView(datePicker, true)
                        .title(R.string.pleaseDoChoice)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                int year = datePicker.getYear();
                                int month = datePicker.getMonth();
                                int day = datePicker.getDayOfMonth();
                                Calendar cal = Calendar.getInstance();
                                // Only the date fields are set, so the stored millis keep the time
                                // of day at which the dialog was confirmed.
                                cal.set(year, month, day);

                                profile.setBirthday(cal.getTimeInMillis());
                                birthdayView.setText(String.format("%d-%d-%d", year, month + 1, day));

                                saveProfileIfChanged();
                            }
                        })
                        .show();

            }
        });

        // Hint text color depends on the theme manager's night mode, giving the empty signature,
        // school and birthday rows a matching hint color.
        int textColor = ((BaseActivity) getActivity()).getThemeManager().isNightMode() ? getResources().getColor(R.color.nightY8) :
                getResources().getColor(R.color.theme_color_c8_ccc);
        signatureView.setHintTextColor(textColor);
        schoolView.setHintTextColor(textColor);
        birthdayView.setHintTextColor(textColor);
        return v;
    }

    /**
     * Two nulls are equal and one null is not; otherwise the edited text is trimmed before
     * comparing, so "hi " edited against a saved "hi" counts as unchanged.
     */
    private static boolean sameSignature(String saved, String edited) {
        if (saved == null || edited == null) {
            return saved == edited;
        }
        return saved.equals(edited.trim());
    }

    private void loadBackground(String url) {
        // Requests a square thumbnail that is as large as the background preview dimension on each
        // side.
        int size = NeteaseMusicUtils.getDimensionPx(R.dimen.profileBackgroundModifyImageSize);
        FrescoImageHelper.setImage(bgImageView, ImageUrlUtils.getThumbnailUrlNoQuality(url, size, size));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10018 is the request code checked for results from the school chooser; other codes go
        // only to the parent handler.
        if (requestCode == 10018 && resultCode == Activity.RESULT_OK) {
            String school = data.getStringExtra("choosedSchool");
            long schoolId = data.getLongExtra("choosedSchoolId", -1);
            double lat = data.getDoubleExtra("locationLatitude", 0);
            double lng = data.getDoubleExtra("locationLongtitude", 0);
            // The school is saved only when both the name and the id differ from the working copy.
            if (!school.equals(profile.getSchoolName()) && schoolId != profile.getSchoolId()) {

                schoolView.setText(school);
                profile.setSchoolIdAndSchoolName(schoolId, school);

                if (schoolSaveTask != null) {
                    schoolSaveTask.cancel(true);
                }
                // Latitude and longitude default to 0 when the result omits them; they are passed
                // in longitude, latitude order.
                schoolSaveTask = new UpdateLocationTask(getActivity(), schoolId, lng, lat, new UpdateLocationTask.SuccessCallback() {
                    @Override
                    public void onComplete() {
                        // After saving, the label shows the school name the session now holds.
                        schoolView.setText(SessionManager.getInstance().getProfile().getSchoolName());
                    }
                });
                schoolSaveTask.updateLocation(new Profile[]{profile});


            }
        }
    }

    /**
     * Used when the province changes and no city is preferred, so the wheel falls back to its
     * default position.
     */
    private void bindCityWheel(WheelView wheel, int provinceIndex) {
        bindCityWheel(wheel, provinceIndex, null);
    }

    /**
     * Fills the city wheel for the province at provinceIndex and selects the preferred city if it
     * is in the list.
     */
    private void bindCityWheel(WheelView wheel, int provinceIndex, String seleted) {
        String provinceName = provinceNames[provinceIndex];
        int provinceId = ProvinceCityLoader.getInstance(getActivity()).getIdByName(provinceName);
        String[] cityNames = ProvinceCityLoader.getInstance(getActivity()).getCityNames(provinceId);
        wheel.setItems(Arrays.asList(cityNames));
        // Default position is half the city count plus the wheel offset; for example, 5 cities
        // with offset 2 gives 4.
        int seletion = cityNames.length / 2 + wheel.getOffset();
        if (seleted != null) {
            for (int i = 0 ; i < cityNames.length; i++) {
                if (seleted.equals(cityNames[i])) {
                    // A matching name is selected by its plain index in cityNames, and the method
                    // returns before the default is applied.
                    wheel.setSeletion(i);
                    return;
                }
            }
        }

        wheel.setSeletion(seletion);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);

        // Pending image and school tasks are cancelled so their callbacks do not run against a
        // destroyed fragment.
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(true);
        }
        if (schoolSaveTask != null) {
            schoolSaveTask.cancel(true);
        }
    }

    @Override
    protected void onBitmapLoaded(Bitmap bitmap) {
        super.onBitmapLoaded(bitmap);
        if (bitmap != null) {
            if (avatarUploadTask != null) {
                avatarUploadTask.cancel(true);
            }
            avatarUploadTask = new UploadImageTask(getActivity(), 1, new UploadImageTask.UploadCallback() {
                @Override
                public void onUploaded(String url, int points) {
                    boolean succ = false;
                    int msg = 0;
                    // A blank URL means the upload failed, and the working copy keeps its old
                    // avatar.
                    if (StringUtils.isBlank(url)) {
                        msg = R.string.uploadAvatarFailed;
                    } else {
                        succ = true;
                        msg = R.string.uploadAvatarSuccess;
                        profile.setAvatarUrl(url);

                        avatarView.setAvatar(profile.getAuthStatus(), profile.getAvatarUrl(), profile.getUserType());
                    }

                    // Points are appended on a second line only after a successful upload that
                    // earned them; for example, 5 points adds the pointIncrease text formatted
                    // with 5.
                    PlaybackDialogs.showToastText(getActivity(), getString(msg) + (succ && points > 0 ? ("\n" + getString(R.string.pointIncrease, points)) : ""));
                }
            });
            avatarUploadTask.uploadImage(bitmap);
        }
    }

    @Override
    protected void onImageObtained(final Uri uri, final int orientation) {
        // 640 is the decode bound for avatars and the smallest width divisor when downsampling
        // backgrounds.
        final int size = 640;
        if (uri != null) {
            if (pickTarget == 1) {
                // A positive orientation is a rotation in degrees that must be applied so the
                // cropper works on an upright image.
                if (orientation > 0) {

                    try {
                        // A null bitmap from loadBitmap makes tmp.getWidth throw
                        // NullPointerException, which is caught below, so cropping still starts on
                        // the unrotated file.
                        Bitmap tmp = NeteaseMusicUtils.loadBitmap(size, size, uri);

                        Matrix matrix = new Matrix();
                        matrix.setRotate(orientation, tmp.getWidth() / 2f, tmp.getHeight() / 2f);
                        Bitmap dist = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
                        if (dist != null) {
                            String path = uri.getPath();
                            // The rotated JPEG at quality 75 overwrites the file at the URI's
                            // path, which is the file startCrop then reads.
                            FileOutputStream output = new FileOutputStream(path);
                            try {
                                dist.compress(Bitmap.CompressFormat.JPEG, 75, output);
                            } finally {
                                StreamUtils.closeQuietly(output);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // Called for every avatar pick, whether or not a rotation was written, and even if
                // writing failed.
                startCrop(uri);

            } else if (pickTarget == 2) {
                try {
                    // 先取bitmap大小
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    // This first pass only fills outWidth and outHeight without allocating pixels;
                    // the stream is reopened for the real decode.
                    option.inJustDecodeBounds = true;

                    InputStream input = getActivity().getContentResolver().openInputStream(uri);
                    try {
                        BitmapFactory.decodeStream(input, null, option);
                    } finally {
                        StreamUtils.closeQuietly(input);
                    }

                    int height = option.outHeight;
                    int width = option.outWidth;

                    // For 90 or 270 degree rotations the image will end up on its side, so height
                    // and width are swapped before choosing the sample size.
                    if (orientation == 90 || orientation == 270) {
                        int tmp = height;
                        height = width;
                        width = tmp;
                    }

                    int ratio = 1;
                    int hRatio = (int) Math.floor((float) height / getMaxPreviewHeight());
                    // Width is divided by the screen width, or by 640 on narrower screens; for
                    // example, 3000 pixels on a 1080-pixel screen gives floor(2.77) = 2.
                    int wRatio = (int) Math.floor((float) width / (screenWidth >= size ? screenWidth : size));
                    Log.d("ProfileModifyFragment", "hRatio:" + hRatio+ "  wRatio:" + wRatio + "," + height + "," + width);
                    // When either ratio exceeds 1 the smaller one is used, keeping more detail;
                    // for example, hRatio 4 and wRatio 3 gives 3. A result of 0 still decodes at
                    // full size, because BitmapFactory treats values of 1 or less as no
                    // subsampling.
                    if (hRatio > 1 || wRatio > 1) {
                        if (hRatio > wRatio)
                            ratio = wRatio;
                        else
                            ratio = hRatio;

                    }

                    option.inSampleSize = ratio;
                    option.inJustDecodeBounds = false;

                    input = getActivity().getContentResolver().openInputStream(uri);
                    Bitmap media;
                    try {
                        media = BitmapFactory.decodeStream(input, null, option);
                    } finally {
                        StreamUtils.closeQuietly(input);
                    }

                    if (orientation > 0 && media != null) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(orientation, media.getWidth() / 2f, media.getHeight() / 2f);
                        Bitmap dist = Bitmap.createBitmap(media, 0, 0, media.getWidth(), media.getHeight(), matrix, true);
                        // createBitmap can return the same object when no change is needed, so
                        // media is only replaced by a distinct result.
                        if (dist != null && dist != media) {
                            media = dist;
                        }
                    }
                    if (media != null) {
                        DebugLogger.log("ProfileModifyFragment", ">>>>>" + media.getWidth() + "," + media.getHeight());
                    }
                    if (avatarUploadTask != null) {
                        avatarUploadTask.cancel(true);
                    }
                    // Uses the shared upload field with type 2, so a new background upload cancels
                    // any pending avatar upload and vice versa.
                    avatarUploadTask = new UploadImageTask(getActivity(), 2, new UploadImageTask.UploadCallback() {
                        @Override
                        public void onUploaded(String url, int points) {
                            boolean succ = false;
                            int msg = 0;
                            if (StringUtils.isNotBlank(url)) {
                                succ = true;
                                msg = R.string.uploadBgSuccess;
                                // A successful background upload only refreshes the preview; the
                                // working profile copy is not changed here.
                                loadBackground(url);
                            } else {
                                msg = R.string.uploadBgFailed;
                            }
                            PlaybackDialogs.showToastText(getActivity(), getString(msg) + (succ && points > 0 ? ("\n" + getString(R.string.pointIncrease, points)) : ""));
                        }
                    });
                    avatarUploadTask.uploadImage(media);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    PlaybackDialogs.showToastRes(getActivity(), R.string.operatFail);
                }
            }
        }
    }
}
