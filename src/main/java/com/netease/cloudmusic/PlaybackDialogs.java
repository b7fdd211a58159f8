/*
 * Static helpers for the playback screens: toasts, network and login gates, the sleep-timer
 * dialog, intro and feature dialogs, pay prompts, permission checks on songs, MVs and song lists,
 * the quality picker, and text spans. A play or download attempt goes through tryPlayMusic,
 * tryDownloadMusic or checkMusicList, which ask canMusicAction and, on refusal, hand the song to
 * checkMusicAccess. checkMusicAccess then shows an offline dialog, a toast, or a pay prompt built
 * by showPayDialog. showPayDialog fills in text, image and target URL, logs the view and shows it
 * through createIntroDialog. Every toast shares one static Toast that is replaced on each call,
 * and a weak map records which screens already showed a load-failure hint.
 */
package com.netease.cloudmusic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDRootLayout;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.activity.MyDownloadMusicActivity;
import com.netease.cloudmusic.activity.PlayerVehicleActivity;
import com.netease.cloudmusic.adapter.MusicListAdapter;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.callback.ClickStateFlags;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.log.DebugLogger;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.module.download.helper.DownloadHelper;
import com.netease.cloudmusic.module.feature.FeatureSwitch;
import com.netease.cloudmusic.module.push.PushManager2;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.cloudmusic.theme.ui.ThemedCheckBox;
import com.netease.cloudmusic.theme.ui.WheelView;
import com.netease.cloudmusic.ui.FeatureDialog;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.TextViewFixTouchConsume;
import com.netease.cloudmusic.ui.VFaceImage;
import com.netease.cloudmusic.ui.WeakDrawableImageSpan;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.ui.drawable.TextImageDrawable;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.EventLogger;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaybackDialogs {
    /**
     * Position 0 is the "off" entry, so it stops the timer whatever min holds; otherwise the delay
     * is min minutes in milliseconds. For example, min 90 gives 5,400,000 ms and a toast reading
     * "1" plus the hour word, then "30" plus the minute word. The logged value is in seconds (0
     * when off), and the logged afterplay flag reads the checkbox preference set in
     * showAutoCloseDialog.
     */
    private static void startAutoCloseTimer(Context context, int position, int min) {
        PlayService.setAutoCloseTime(position == 0 ? 0 : min * 60 * 1000);
        NeteaseMusicUtils.setAutoCloseIndex(position);
        // A zero part is left out of the toast text: 60 gives only the hour part, and 45 gives
        // only the minute part.
        int hour = min / 60;
        int m = min % 60;
        String h = hour == 0 ? "" : (hour + context.getResources().getString(R.string.alarmClockHour));
        String mts = m == 0 ? "" : (m + context.getResources().getString(R.string.alarmClockMinute));
        PlaybackDialogs.showToastMessage(position == 0 ? context.getResources().getString(R.string.pfAutoCloseOffToast) : (context.getResources().getString(R.string.pfAutoCloseOnToast,  h + mts)));
        EventLogger.logWithArgs("timer", "type", position==0?"off":"", "value", position==0?0:(min*60), "afterplay", AppPreferences.isStopPlayAfterComplete()? 1:0);
    }

    /**
     * Shows the preset list with the saved index checked. A preset row starts the timer at once
     * with its minutes. The last row opens a second dialog with hour and minute wheels. Before the
     * list is shown, a divider and a "stop after the current song" checkbox are appended to its
     * content area.
     */
    public static void showAutoCloseDialog(final Context context) {
        String[] texts = context.getResources().getStringArray(R.array.autoCloseTimeText);
        int index = NeteaseMusicUtils.getAutoCloseIndex();
        // Pair of (hours, minutes) saved by the last confirmed custom choice; both are 0 until one
        // has been made.
        final Pair<Integer, Integer> customValue = NeteaseMusicUtils.getCustomAutoCloseTime();
        // The saved custom time is appended to the last row only when that row is the current
        // choice and the saved time is not 0:00. For example, 1 h 0 min gives only the hour part
        // in the suffix.
        if ((customValue.first != 0 || customValue.second != 0) && index == texts.length - 1) {
            String h = customValue.first == 0 ? "" : (customValue.first + context.getResources().getString(R.string.alarmClockHour));
            String m = customValue.second == 0 ? "" : (customValue.second + context.getResources().getString(R.string.alarmClockMinute));
            texts[texts.length - 1] += context.getResources().getString(R.string.autoCloseCustomText, h + m);
        }
        MaterialDialog dialog = DialogHelper.buildListDialog(context, R.string.pfAutoClose, texts,
                null, null, index, true,
                new ChoiceListAdapter.ItemSelectListener() {
                    @Override
                    public void onItemSelected(MaterialDialog dialog, View itemView, final int position, CharSequence text) {
                        super.onItemSelected(dialog, itemView, position, text);
                        // Custom is detected as the last position of the minute-value array, so
                        // that array and the text array must have the same length and order.
                        if (position == context.getResources().getIntArray(R.array.autoCloseTimeValue).length - 1) {
                            View customView = LayoutInflater.from(context).inflate(R.layout.custom_autostop, null);
                            final WheelView hourWheel = (WheelView) customView.findViewById(R.id.hourWheel);
                            final WheelView minuteWheel = (WheelView) customView.findViewById(R.id.minuteWheel);

                            // The wheels hold 0–23 and 0–59 in order, so a wheel's selected index
                            // equals its hour or minute value. The confirm code relies on this.
                            ArrayList<String> items = new ArrayList<String>();
                            for (int i = 0; i <= 23; i++) {
                                items.add(String.valueOf(i));
                            }
                            hourWheel.setItems(items);

                            items = new ArrayList<String>();
                            for (int i = 0; i <= 59; i++) {
                                items.add(String.valueOf(i));
                            }
                            minuteWheel.setItems(items);
                            // Preselects the previously saved custom time; on first use both
                            // wheels start at 0.
                            hourWheel.setSeletion(customValue.first);
                            minuteWheel.setSeletion(customValue.second);
                            final MaterialDialog customDialog = new DialogHelper().createThemedBuilder(context)
                                    .title(R.string.autoCloseCustom)
                                    .positiveText(R.string.confirm)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Saves the wheel values as the new custom time, then
                                            // starts the timer with hours*60+minutes. For example,
                                            // wheels at 1 and 30 give 90 minutes.
                                            NeteaseMusicUtils.setCustomAutoCloseTime(hourWheel.getSeletedIndex(), minuteWheel.getSeletedIndex());
                                            startAutoCloseTimer(context, position, hourWheel.getSeletedIndex() * 60 + minuteWheel.getSeletedIndex());
                                        }

                                    }).customView(customView, false).build();
                            // One listener serves both wheels. Confirm is enabled only while at
                            // least one wheel is non-zero, so a 0:00 custom timer cannot be
                            // confirmed.
                            WheelView.WheelSelectionListener selectionListener = new WheelView.WheelSelectionListener() {
                                @Override
                                public void onSelected(int select, String selectText) {
                                    customDialog.getActionButton(DialogAction.POSITIVE).setEnabled(hourWheel.getSeletedIndex() == 0 && minuteWheel.getSeletedIndex() == 0 ? false : true);
                                }
                            };
                            hourWheel.setOnWheelViewListener(selectionListener);
                            minuteWheel.setOnWheelViewListener(selectionListener);

                            // Applies the same enable rule to the preselected values, because the
                            // listener only reacts to later wheel movement.
                            customDialog.getActionButton(DialogAction.POSITIVE).setEnabled(hourWheel.getSeletedIndex() == 0 && minuteWheel.getSeletedIndex() == 0 ? false : true);
                            customDialog.show();
                        } else {
                            // A preset row reads its minutes from the value array at the same
                            // position as the tapped text.
                            int min = (context.getResources().getIntArray(R.array.autoCloseTimeValue))[position];
                            startAutoCloseTimer(context, position, min);
                        }
                    }
                }, false);
        // Relies on the second child of the built dialog's root view being a LinearLayout; the
        // cast fails if that layout changes.
        LinearLayout contentView = (LinearLayout) ((ViewGroup) dialog.getView()).getChildAt(1);
        View divider = new View(context);
        // Thin themed divider; 0x19 alpha is about 10% black before theming.
        divider.setBackgroundColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemedColor(0x19000000));
        contentView.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.listDividerThinHeight)));
        final ThemedCheckBox checkBox = new ThemedCheckBox(context, NeteaseMusicUtils.dpToPx(14));
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setText(R.string.stopPlayAfterComplete);
        checkBox.setChecked(AppPreferences.isStopPlayAfterComplete());
        checkBox.setTextColor(NeteaseMusicApplication.getInstance().getThemeManager().getThemedColor(0xff666666));
        // The checkbox writes the preference as soon as it is toggled, independent of whether a
        // timer row is chosen.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton s, boolean b) {
                AppPreferences.setStopPlayAfterComplete(checkBox.isChecked());
            }
        });
        contentView.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NeteaseMusicUtils.dpToPx(48)));
        // The extra views must be added before show so they are part of the first layout.
        dialog.show();
    }

    public static void logVipUpgradeAlert(String which) {
        // Logs the alert under the caller's event name, with trigger name 5 from getSourceName.
        EventLogger.logWithArgs(which, "type", "vipupgrade", "name", "alert", "trigger", getSourceName(5));
    }

    /**
     * Privacy picker: with singleChoice true the callback gets positions 0–2 (everyone, following,
     * only me); with false it gets 0–1 (everyone, following only). checkedItem is the row checked
     * when the dialog opens.
     */
    public static void showChoiceDialog(Context context, boolean singleChoice, Object title, int checkedItem, final ChoiceCallback callback) {
        DialogHelper.showListDialog(context, title, singleChoice ?
                        new int[]{R.string.privacyEveryone, R.string.privacyFollowing, R.string.privacyOnlyMe} :
                        new int[]{R.string.privacyEveryone, R.string.privacyFollowing}, null, checkedItem,
                new ChoiceListAdapter.ItemSelectListener() {
                    @Override
                    public void onItemSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        super.onItemSelected(dialog, itemView, position, text);
                        callback.onChoiceSelected(position);
                    }
                });
    }

    /**
     * Shows a fixed 280×300 dp thank-you card. Nothing happens when the context is null or its
     * Activity is finishing, whether the Activity is the context itself or the base of a
     * ContextThemeWrapper. Closing the card finishes the host Activity.
     */
    public static void showRewardLetterDialog(final Context context, RewardGiftInfo giftInfo) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())
                || (context instanceof ContextThemeWrapper && (((ContextThemeWrapper) context).getBaseContext() instanceof Activity)
                && ((Activity) (((ContextThemeWrapper) context).getBaseContext())).isFinishing())) {
            return;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.thank_letter_for_reword_dialog, null);
        final FeatureDialog dialog = new FeatureDialog(context, root);
        dialog.getWindow().setLayout(NeteaseMusicUtils.dpToPx(280), NeteaseMusicUtils.dpToPx(300));

        VFaceImage artistAvatar = (VFaceImage) root.findViewById(R.id.artistAvatar);
        TextView thankWord = (TextView)root.findViewById(R.id.thanksWordMore);

        artistAvatar.setBorderWidth(NeteaseMusicUtils.dpToPx(3));
        artistAvatar.setCircleColor(context.getResources().getColor(R.color.rewardAvatarCircle));
        // The artist picture is loaded through loadBadge with 0 for both of its int arguments.
        artistAvatar.loadBadge(0, giftInfo.getArtistPicUrl(), 0);
        // A blank thanks word keeps the layout's own text instead of clearing it.
        if(StringUtils.isNotBlank(giftInfo.getThanksWord())){
            thankWord.setText(giftInfo.getThanksWord());
        }
        root.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Any dismissal, including the close button, finishes the host Activity. The repeated
        // guard skips that step when the Activity is already finishing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!(context == null || (context instanceof Activity && ((Activity) context).isFinishing())
                        || (context instanceof ContextThemeWrapper && (((ContextThemeWrapper) context).getBaseContext() instanceof Activity)
                        && ((Activity) (((ContextThemeWrapper) context).getBaseContext())).isFinishing()))) {
                    ((Activity) (context instanceof Activity ? context : ((ContextThemeWrapper) context).getBaseContext())).finish();
                }
            }
        });

        dialog.show();
    }

    public static FeatureDialog showPrivateRadioGuide(Context context, View.OnClickListener listener) {
        // Builds the private radio guide without showing it, so the caller can attach listeners
        // first. It returns null when the context cannot host a dialog.
        return createIntroDialog(context, R.string.privateRadio, NeteaseMusicApplication.getInstance().getString(R.string.radioGuideTxt2), 0, false, R.string.iKnown, R.drawable.lay_protype_fm, listener, null, "", "");
    }

    /**
     * Same guide layout with the sport radio image. The dismiss listener is attached and the
     * dialog shown only when creation succeeded.
     */
    public static void showSportRadioGuide(Context context, View.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        FeatureDialog dialog = createIntroDialog(context, R.string.sportRadio, NeteaseMusicApplication.getInstance().getString(R.string.sportRadioGuideTxt2), 0, false, R.string.iKnown, R.drawable.lay_protype_runfm, listener, null, "", "");
        if (dialog != null) {
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }
    }

    public static void showSportFmOfflineGuide(Context context, View.OnClickListener listener){
        // showCancel is true here, so the close icon appears and, the title being non-zero, stays
        // visible.
        showIntroDialog(context, R.string.sportFmOffline, context.getResources().getString(R.string.sportFmOfflineDetail),0, true, R.string.confirmUse2, R.drawable.lay_protype_offline_bag, listener, null, "", "");
    }

    public static void showSportFmOfflineInfo(Context context){
        // formatText true sends the detail string through highlightStars, so its '*' marks become
        // dots.
        showIntroDialogWithCancel(context,true,R.string.sportFmOffline,true,R.string.sportFmOfflineInfoDetail,R.string.iKnown,null);
    }

    public static void showIntroDialogWithRes(Context context, int titleResId, int subTitleResId, int titleInfoResId, boolean showCancel, int btnResId, int imageResId, View.OnClickListener listener) {
        // Resolves the subtitle resource through the application instance rather than the passed
        // context, then shows the image intro dialog with no pay link.
        showIntroDialog(context, titleResId, NeteaseMusicApplication.getInstance().getString(subTitleResId), titleInfoResId, showCancel, btnResId, imageResId, listener, null, "", "");
    }

    public static void showIntroDialogWithCancel(Context context, boolean showCancel, int titleResId, boolean formatText, int subTitleResId, int btnResId, final View.OnClickListener listener) {
        // Builds the image-less intro dialog and shows it only when the context is usable.
        FeatureDialog dialog = createCommonIntroDialog(context, showCancel, titleResId, formatText, subTitleResId, btnResId, listener);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Builds the image-less intro card, or returns null for a null or finishing context (checked
     * the same way as the reward card). A title id of 0 hides the title view. The button always
     * dismisses first and then calls the optional listener.
     */
    private static FeatureDialog createCommonIntroDialog(Context context, boolean showCancel, int titleResId, boolean formatText, int subTitleResId, int btnResId, final View.OnClickListener listener) {

        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())
                || (context instanceof ContextThemeWrapper && (((ContextThemeWrapper) context).getBaseContext() instanceof Activity)
                && ((Activity) (((ContextThemeWrapper) context).getBaseContext())).isFinishing())) {
            return null;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.common_no_image_introducation_dialog, null);
        final FeatureDialog dialog = new FeatureDialog(context, root);
        // The close icon is hidden by default in this layout and only revealed and wired when
        // showCancel is set.
        if (showCancel) {
            View cancelImage = root.findViewById(R.id.cancelImage);
            cancelImage.setVisibility(View.VISIBLE);
            cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        TextView textTitle = (TextView) root.findViewById(R.id.commonIntroductionTitle);
        if (titleResId == 0) {
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setText(titleResId);
        }
        TextView textInfo = (TextView) root.findViewById(R.id.commonIntroductionSubTitle);
        // A formatted subtitle is resolved to a string so '*' marks can be spanned; otherwise the
        // resource id is set directly.
        if (formatText) {
            textInfo.setText(highlightStars(context.getString(subTitleResId)));
        } else {
            textInfo.setText(subTitleResId);
        }

        TextView btnTextView = (TextView) root.findViewById(R.id.commonIntroductionBtnTry);
        btnTextView.setText(btnResId);
        btnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before calling the listener means a listener that opens another
                // dialog or screen does not leave this one on top.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return dialog;
    }

    // Replaces each '*' in the message with a small round dot and shrinks the character before it.
    private static SpannableString highlightStars(String message){
        // The search starts at index and index moves one past each hit, so consecutive stars are
        // all found.
        int index = 0;
        SpannableString spanStr = new SpannableString(message);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(""));
        // A corner radius of half the 5 dp bounds turns the square into a circle.
        drawable.setCornerRadius(NeteaseMusicUtils.dpToPx(2.5f));
        drawable.setBounds(0, 0, NeteaseMusicUtils.dpToPx(5), NeteaseMusicUtils.dpToPx(5));
        ArrayList<Integer> indeies = new ArrayList<Integer>();
        // Collects every star position first. For example, "a*b*" gives positions 1 and 3.
        while((index = message.indexOf('*', index))!=-1) {
            indeies.add(index++);
        }
        for(Integer i: indeies) {
            // The character before each star is set to 3 dp text; a star at position 0 has no
            // character before it and is skipped.
            if(i>0)
                spanStr.setSpan(new AbsoluteSizeSpan(3,true), i-1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The dot replaces exactly the star character. All dots share one drawable whose
            // bounds were set above.
            spanStr.setSpan(new WeakDrawableImageSpan(drawable, 2), i, i+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    /**
     * Builds the image intro card, or returns null for a null or finishing context. btnResId may
     * be text, a string resource id, or anything else (which falls back to a default label). A
     * non-null payListener adds a second link labelled tip plus " >>". Both the main button and
     * the link dismiss the card before their listener runs.
     */
    private static FeatureDialog createIntroDialog(Context context, int titleResId, CharSequence subtitleResId, int titleInfoResId, boolean showCancel, Object btnResId, int imageResId, final View.OnClickListener listener, final View.OnClickListener payListener, String tip, String imgUrl) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())
                || (context instanceof ContextThemeWrapper && (((ContextThemeWrapper) context).getBaseContext() instanceof Activity)
                && ((Activity) (((ContextThemeWrapper) context).getBaseContext())).isFinishing())) {
            return null;
        }

        View root = LayoutInflater.from(context).inflate(R.layout.common_introducation_dialog,
                null);
        final FeatureDialog dialog = new FeatureDialog(context, root);

        TextView subTitle = (TextView) root
                .findViewById(R.id.commonIntroducationSubTitle);
        subTitle.setText(subtitleResId);

        ImageView image = (ImageView) root
                .findViewById(R.id.commonIntroducationImageView);
        image.setImageResource(imageResId);
        // Only the album-purchase image gets the cover overlay. A blank imgUrl leaves the overlay
        // visible but without a loaded picture.
        if (imageResId == R.drawable.lay_protype_buyalb) {
            NeteaseMusicSimpleDraweeView imageAlbum = (NeteaseMusicSimpleDraweeView) root.findViewById(R.id.commonIntroducationAlbumCover);
            imageAlbum.setVisibility(View.VISIBLE);
            if(!StringUtils.isBlank(imgUrl)) {
                FrescoImageHelper.setImage(imageAlbum, imgUrl);
            }
        }

        // Text is tested before resource id. A null button, such as a missing text lookup, falls
        // through to the default label.
        if (btnResId instanceof CharSequence) {
            TextView btnView = (TextView) root.findViewById(R.id.commonIntroducationBtnTry);
            btnView.setText((CharSequence) btnResId);
        } else if (btnResId instanceof Integer) {
            TextView btnView = (TextView) root.findViewById(R.id.commonIntroducationBtnTry);
            btnView.setText((Integer)btnResId);
        } else {
            TextView btnView = (TextView) root.findViewById(R.id.commonIntroducationBtnTry);
            btnView.setText(R.string.payVip2button);
        }

        // Without a payListener the link stays hidden and tip is ignored.
        if (payListener != null) {
            TextView buySongView = (TextView)root.findViewById(R.id.commonPaySingleSong);
            buySongView.setVisibility(View.VISIBLE);
            buySongView.setText(tip + " >>");
            buySongView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    payListener.onClick(v);
                }
            });
        }

        // A titleInfoResId of 0 hides the info line instead of setting an empty text.
        if (titleInfoResId == 0) {
            root.findViewById(R.id.commonIntroducationTextInfo).setVisibility(View.GONE);
        } else {
            TextView title = (TextView) root
                    .findViewById(R.id.commonIntroducationTextInfo);
            title.setText(titleInfoResId);
        }
        // With showCancel false the title is always set from titleResId.
        if (!showCancel) {
            TextView title = (TextView) root
                    .findViewById(R.id.commonIntroducationTitle);
            title.setText(titleResId);
        } else {
            root.findViewById(R.id.cancelImage).setVisibility(View.VISIBLE);
            // With the close icon shown and no title, the title view is hidden and the subtitle
            // gets new top and bottom margins in a vertically centred container. showPayDialog
            // always takes this path, since it passes title 0 and showCancel true.
            if (titleResId == 0) {
                root.findViewById(R.id.commonIntroducationTitle).setVisibility(View.GONE);
                TextView textInfo = (TextView) root.findViewById(R.id.commonIntroducationSubTitle);
                LinearLayout textInfoContainer = (LinearLayout) root.findViewById(R.id.commonIntroducationInfo);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textInfo.getLayoutParams();
                params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.emptyToastPaddingTop), 0 , context.getResources().getDimensionPixelSize(R.dimen.bannerDotRadis));
                textInfo.setLayoutParams(params);
                textInfoContainer.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                TextView title = (TextView) root
                        .findViewById(R.id.commonIntroducationTitle);
                title.setText(titleResId);
            }
        }
        // Wired in every case, but the icon is only visible when showCancel made it so.
        root.findViewById(R.id.cancelImage).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        root.findViewById(R.id.commonIntroducationBtnTry).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
        return dialog;
    }

    /**
     * Same as createIntroDialog, then shows the result; a null result (unusable context) is
     * skipped silently.
     */
    public static void showIntroDialog(Context context, int titleResId, CharSequence subtitleResId, int titleInfoResId, boolean showCancel, Object btnResId, int imageResId, final View.OnClickListener listener, View.OnClickListener payListener, String tip, String imgUrl) {
        FeatureDialog dialog = createIntroDialog(context, titleResId, subtitleResId, titleInfoResId, showCancel, btnResId, imageResId, listener, payListener, tip, imgUrl);
        if (dialog != null) {
            dialog.show();
        }
    }

    public static void showTryNowDialog(Context context, int titleResId, int subTitleResId, int imageResId) {
        // Image intro with a "try now" button, no close icon and no click action beyond
        // dismissing.
        showIntroDialogWithRes(context, titleResId, subTitleResId, 0, false, R.string.tryNow, imageResId, null);
    }

    public static void showMeKnownDialog(Context context, int titleResId, int subTitleResId, int imageResId) {
        showIntroDialogWithRes(context, titleResId, subTitleResId, 0, false, R.string.meKnown, imageResId, null);
    }

    /**
     * The one toast shared by every toast helper here. Each new message cancels the previous one,
     * so rapid messages replace each other instead of queueing.
     */
    private static Toast toast = null;

    public static void showMessage(Context context, String text) {
        showToastText(context, text);
    }

    public static void showToastText(Context context, String text) {
        showToastMessage(text);
    }

    public static void showToastRes(Context context, int resId) {
        // Resource ids of 0 or below are ignored without a toast.
        if (resId > 0) {
            showToastText(context, NeteaseMusicApplication.getInstance().getResources().getString(resId));
        }
    }

    /**
     * Null or empty text is ignored. The toast is built on the application context, so it does not
     * depend on the calling screen staying alive.
     */
    public static void showToastMessage(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        if (toast == null) {
            toast = Toast.makeText(NeteaseMusicApplication.getInstance(), msg, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The shown toast is cancelled before the replacement is created and shown.
            toast.cancel();
            toast = Toast.makeText(NeteaseMusicApplication.getInstance(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void showToastGlobal(int resId) {
        showToastResId(resId);
    }

    public static void showToastResId(int resId) {
        // Same guard as showToastRes, but resolved from the application's resources with no caller
        // context.
        if (resId > 0) {
            showToastMessage(NeteaseMusicApplication.getInstance().getResources().getString(resId));
        }
    }

    /**
     * Returns true when playback must wait. That happens when the network gate already prompted,
     * or on a mobile network with "playPlayListOnlyInWiFI" on (default true when never set); the
     * second case shows the switch prompt with no callback.
     */
    public static boolean checkWifiPlayPrompt(Context context) {
        if (checkNetworkBlocked(context)) {
            return true;
        }
        if (NetworkUtils.isMobileNetwork()
                && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
            showPlayNetworkPrompt(context, null);
            return true;
        }
        return false;
    }

    /**
     * Plain network prompt, as opposed to the variant opened from a playlist.
     */
    public static void showPlayNetworkPrompt(Context context, final ClickStateFlags callback) {
        showPlayNetworkSwitchDialog(context, callback, false);
    }

    /**
     * When the carrier supports a data package and it is not active, the buttons offer turning on
     * the package or playing anyway, and fromPlayList swaps which of the two is positive.
     * Otherwise there is a single confirm button, with the explanation shown only when no package
     * is active. Cancel is the neutral button in every case, and buttons are stacked.
     */
    public static void showPlayNetworkSwitchDialog(final Context context, final ClickStateFlags callback, boolean fromPlayList) {
        MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);
        // Despite its name, this is true exactly when no data package is active.
        boolean playServiceConnected = !DataPackageManager.isActive();
        if (DataPackageManager.isCarrierSupported() && playServiceConnected) {
            if (fromPlayList) {
                builder.title(R.string.playNetWorkSwitcherPromptTitle).content(R.string.playNetWorkSwitcherPromptCotent);
                builder.positiveText(R.string.confirmPlayUse);
                builder.negativeText(R.string.openDataPackageService);
            } else {
                builder.title(R.string.whetherOpenDataPackageService).content(R.string.playNetWorkSwitcherPromptCotent);
                builder.positiveText(R.string.openDataPackageService);
                builder.negativeText(R.string.notFlowFreeOpenPlaySwitcher);
            }
        } else {
            builder.title(R.string.playNetWorkSwitcherPromptTitle);
            if (playServiceConnected) {
                builder.content(R.string.playNetWorkSwitcherPrompt);
            }
            builder.positiveText(R.string.confirmPlayUse);
        }
        builder.neutralText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // The callback can take over a button: default handling runs only with no callback
                // or when its matching flag method returns false (isEnabled for positive,
                // isSelected for negative, isChecked for neutral).
                if (callback == null || !callback.isEnabled()) {
                    // With no carrier support, or an already active package, confirming turns the
                    // "play only on Wi-Fi" preference off; otherwise it opens the data package
                    // page in the embedded browser.
                    if (!DataPackageManager.isCarrierSupported() || DataPackageManager.isActive()) {

                        EventLogger.logAction("");

                        AppPreferences.getPreferences().edit().putBoolean("playPlayListOnlyInWiFI", false).commit();
                    } else {

                        EventLogger.logAction("");
                        EmbedBrowserActivity.startWithTitle(context, DataPackageManager.getFlowUrl(), context.getString(R.string.menuFree));
                    }
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                // Negative turns the Wi-Fi-only play preference off only when a package is
                // supported and inactive, the same condition that put a package choice on screen.
                super.onNeutral(dialog);
                if (callback == null || !callback.isSelected()) {

                    EventLogger.logAction("");

                    if (DataPackageManager.isCarrierSupported()
                            && !DataPackageManager.isActive()) {
                        AppPreferences.getPreferences().edit().putBoolean("playPlayListOnlyInWiFI", false).commit();
                    }
                }
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // The neutral cancel button has no effect beyond logging.
                super.onNegative(dialog);
                if (callback == null || !callback.isChecked()) {

                    EventLogger.logAction("");
                }
            }
        });
        // forceStacking lays the three buttons out vertically.
        builder.forceStacking(true).show();
    }

    /**
     * Returns true when the "connect only on Wi-Fi" restriction applies and the dialog was shown;
     * callers must then stop.
     */
    public static boolean checkWifiOnlyConnect(Context context, final ClickStateFlags callback, DialogInterface.OnCancelListener cancelListener) {
        if (NeteaseMusicUtils.isWifiOnlyRestricted()) {
            showWifiOnlyDialog(context, callback, cancelListener);

            return true;
        }
        return false;
    }

    /**
     * Confirming turns the "connect only on Wi-Fi" preference off. It then refreshes the data
     * package status on a background task and registers push, unless the callback's isEnabled
     * takes over. Cancel only asks the callback's isSelected, and its result is not used. The
     * dialog can be dismissed, and cancelListener then runs.
     */
    public static void showWifiOnlyDialog(final Context context, final ClickStateFlags callback, DialogInterface.OnCancelListener cancelListener) {
            DialogHelper.showCancelableActionDialog(context, null,
                    R.string.wifiOnlyToast3, R.string.confirmUse2, R.string.cancel, new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            if (callback == null || !callback.isEnabled()) {

                                AppPreferences.getPreferences().edit().putBoolean("connectOnlyInWiFI", false)
                                        .commit();

                                // Submitted to NeteaseAsyncTask rather than run inside the button
                                // callback.
                                NeteaseAsyncTask.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataPackageManager.fetchStatus();
                                    }
                                });
                                PushManager2.getInstance().register();
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            if (callback != null) {
                                callback.isSelected();
                            }
                        }
                    }, true, cancelListener);
    }

    public static boolean checkWifiOnly(Context context) {
        // Wi-Fi-only gate with default handling and no cancel listener.
        return checkWifiOnlyConnect(context, null, null);
    }

    public static void showWifiOnlyToast(Context context) {
        PlaybackDialogs.showToastRes(context, R.string.wifiOnlyToast2);
    }

    /**
     * Inverted sense: returns true when no network is available, after showing the "no network"
     * toast.
     */
    public static boolean checkNetworkAvailable(Context context) {
        if (!NeteaseMusicUtils.isNetworkAvailable()) {
            PlaybackDialogs.showToastRes(context, R.string.noNetwork);
            return true;
        }
        return false;
    }

    public static void showVehicleModeConfirm(Context context, String stateNameText, String stateKey) {
        // Public entry passes no callback, so every button's default handling always runs.
        showVehicleModeConfirmDialog(context, stateNameText, stateKey, null);
    }
    /**
     * "Enter now" starts the vehicle player. "Cancel and don't remind" records stateKey through
     * setStateTwo. Plain cancel only logs.
     */
    private static void showVehicleModeConfirmDialog(final Context context, final String stateNameText, final String stateKey, final ClickStateFlags callback) {
            MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);
            builder.title(R.string.confirmIntoVehicleMode);
            builder.content(context.getString(R.string.confirmIntoVehicleModeContentFormat, stateNameText));
            builder.positiveText(R.string.intoRightNow);
            builder.negativeText(R.string.cancelAndNotRemind);
            builder.neutralText(R.string.cancel);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    if (callback == null || !callback.isEnabled()) {

                        EventLogger.logAction("");

                        PlayerVehicleActivity.start(context);
                    }
                }

                @Override
                public void onNeutral(MaterialDialog dialog) {
                    super.onNeutral(dialog);
                    if (callback == null || !callback.isChecked()) {

                        EventLogger.logAction("");
                    }
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    super.onNegative(dialog);
                    if (callback == null || !callback.isSelected()) {

                        EventLogger.logAction("");

                        AppPreferences.setStateTwo(stateKey);
                    }
                }
            });
            builder.forceStacking(true).show();
    }

    /**
     * Error code 2 just shows the server message. A missing resource shows the off-shelf dialog in
     * an Activity, or a toast elsewhere. A present resource opens a pay prompt only in an
     * Activity: code 5 maps to item type 1, code 7 to 4, any other code to 0. message travels on
     * as the pay dialog's event text, which replaces its title when non-blank.
     */
    public static void handleResourceClick(Context context, Object resourceInfo, int errCode, String message, int trigger) {
        if (errCode == 2) { 
            PlaybackDialogs.showToastMessage(message);
        } else {
            if (resourceInfo == null) {
                if (context instanceof Activity) {
                    showOfflineStatusDialog(null, context);
                } else {
                    showToastResId(R.string.resourceOffShelfAllToast);
                }
            } else {
                if (context instanceof Activity) {
                    if (errCode == 5) {
                        showPayDialogForResource(resourceInfo, context, message, 1, trigger);
                    } else if (errCode == 7) {
                        showPayDialogForResource(resourceInfo, context, message, 4, trigger);
                    } else {
                        showPayDialogForResource(resourceInfo, context, message, 0, trigger);
                    }
                } else {
                    showToastResId(R.string.resourceOffShelfNeedPayToast);
                }
            }
        }
    }

    /**
     * Later checks override earlier ones: MusicInfo gives 1, Album 2, MV 4, a Long id gives
     * itemType (or 5 when itemType is 0), anything else 0. For example, code 7 with a Long id
     * gives 4 (the MV-by-id case), and code 1 with a Long id gives 5, which falls to the default
     * branch. Only type 1 offers the single-song purchase.
     */
    public static void showPayDialogForResource(Object resourceInfo, Context context, String type, int itemType, int trigger) {
        if (resourceInfo == null) {
            showToastResId(R.string.resourceNotFound);
        } else {
            int resourceType = resourceInfo instanceof MusicInfo ? 1 : 0;
            resourceType = resourceInfo instanceof Long ? (itemType == 0 ? 5 : itemType) : resourceType;
            resourceType = resourceInfo instanceof Album ? 2 : resourceType;
            resourceType = resourceInfo instanceof MV ? 4 : resourceType;
            showPayDialog(context, resourceType, resourceInfo, 0, resourceType == 1, type, trigger);
        }
    }

    public static void showVipProDialog(Context context, Object resourceInfo, int trigger) {
        // Type 6 is the VIP Pro prompt; it is skipped entirely for users who already have VIP Pro.
        showPayDialog(context, 6, resourceInfo, 0, false, "", trigger);
    }

    public static void showSuperQualityDialog(Context context, int maxBr, boolean singlePlay) {
        // The resource is Integer 0, which matches none of the id branches. The prompt therefore
        // appears only when maxBr is above 0; with 0 the "off shelf" toast shows instead.
        showPayDialog(context, 3, Integer.valueOf(0), maxBr, singlePlay, "", 7);
    }

    public static void showMusicPayDialog(MusicInfo musicInfo, Context context, int maxBr, boolean singlePlay, int trigger) {
        showPayDialog(context, 1, musicInfo, maxBr, singlePlay, "", trigger);
    }

    public static void showMvPayDialog(MV mvInfo, Context context, int trigger) {
        // A null MV is dropped silently here rather than producing the "not found" toast.
        if(mvInfo != null){
            showPayDialog(context, 4, mvInfo, 0, false, "", trigger);
        }
    }

    public static void showThemePayDialog(Context context, ThemeInfo info, int trigger) {
        // Type 7 shares the VIP Pro branch with 6 but logs "skin" as its source.
        showPayDialog(context, 7, info, 0, false, "", trigger);
    }

    /**
     * Order of work: reject missing input, pull ids from the resource, take default texts, pick
     * URL, texts, image and log type per type, build the click handlers, apply eventType as the
     * title, log the view, then show. Type 1 can instead open the store page and return without
     * any dialog or log. Types 6 and 7 return silently for VIP Pro users.
     */
    private static void showPayDialog(final Context context, int type, Object resourceInfo, int maxBr, boolean singlePlay,  String eventType, final int trigger){
        if (context == null || resourceInfo == null) {
            PlaybackDialogs.showToastResId(R.string.resourceNotFound);
            return;
        }
        // Long ids of 0 or below count as not found.
        if (resourceInfo instanceof Long && (Long)resourceInfo <= 0) {
            showToastResId(R.string.resourceNotFound);
            return;
        }

        long id = 0;
        long albumId = 0;
        String source;
        // Branch order matters. An Album forces type 2 whatever the caller passed. An MV leaves
        // albumId 0. The maxBr check comes before AlarmInfo and ThemeInfo, so any other object
        // with a positive maxBr is accepted with id 0. Unknown objects with maxBr 0 get a toast
        // and no dialog.
        if (resourceInfo instanceof Long) {
            id = (Long) resourceInfo;
            albumId = id;
            source = "";
        } else if (resourceInfo instanceof MusicInfo) {
            id = ((MusicInfo) resourceInfo).getId();
            albumId = ((MusicInfo) resourceInfo).getAlbum().getId();
            source = "";
        } else if (resourceInfo instanceof Album) {
            id = ((Album) resourceInfo).getId();
            albumId = ((Album) resourceInfo).getId();
            source = "";
            type = 2;
        } else if (resourceInfo instanceof MV) {
            id = ((MV) resourceInfo).getId();
            source = "";
        } else if (maxBr > 0) {
            source = "";
        } else if (resourceInfo instanceof AlarmInfo) {
            id = ((AlarmInfo) resourceInfo).getId();
            source = "";
        } else if (resourceInfo instanceof ThemeInfo) {
            id = ((ThemeInfo) resourceInfo).getThemeId();
            source = "";
        } else {
            showToastResId(R.string.resourceOffShelfAllToast2);
            return;
        }

        String url = "";
        String imgUrl = "";
        // Default texts depend on singlePlay; most branches below overwrite some of them.
        String title = AppConstants.PAY_DIALOG_TEXTS.get(singlePlay ? "vip2" : "vip");
        String button = AppConstants.PAY_DIALOG_TEXTS.get(singlePlay ? "" : "vipbutton");
        String singlePlayButtonTxt = singlePlay ? AppConstants.PAY_DIALOG_TEXTS.get("") : "";
        // imageId and typeForLog start unassigned, so every switch path that reaches the code
        // after it must set both.
        int imageId;
        String typeForLog;

        switch (type) {
            case 1:
                // Song URL is the id plus the bitrate. For example, id 42 and maxBr 320000 give
                // "42&bitrate=320000"; id 0 leaves it empty.
                url = id > 0 ? "" + id + "&bitrate=" + maxBr : "";
                if(resourceInfo instanceof MusicInfo) {
                    MusicInfo musicInfo = (MusicInfo) resourceInfo;
                    boolean vipFee = musicInfo.getSp().isVipFee();
                    int addToStoreType;
                    // The album-fee check comes first, so an album-fee song always shows the album
                    // purchase, even when a bitrate was asked for.
                    if (musicInfo.getSp().isAlbumFee()) {
                        imgUrl = musicInfo.getAlbum().getImage();
                        imageId = R.drawable.lay_protype_buyalb;
                        title = AppConstants.PAY_DIALOG_TEXTS.get("album");
                        button = AppConstants.PAY_DIALOG_TEXTS.get("albumbutton");
                        singlePlay = false;
                        singlePlayButtonTxt = "";
                        source = "";
                        addToStoreType = 0;
                    } else if (maxBr == 999000) {
                        singlePlay = false;
                        title = AppConstants.PAY_DIALOG_TEXTS.get("superQuality");
                        button = AppConstants.PAY_DIALOG_TEXTS.get("superQualitybutton");
                        imageId = R.drawable.lay_protype_vip;
                        addToStoreType = 3;
                        singlePlayButtonTxt = "";
                    }  else if (maxBr > 0) {
                        title = AppConstants.PAY_DIALOG_TEXTS.get(singlePlay ? "commonQuality2" : "commonQuality");
                        button = AppConstants.PAY_DIALOG_TEXTS.get("");
                        singlePlayButtonTxt = singlePlay ? AppConstants.PAY_DIALOG_TEXTS.get("") : "";
                        imageId = R.drawable.lay_protype_vip;
                        // Store type 2 for 160000 and above. For example, 192000 gives 2 and
                        // 128000 gives 0.
                        if (maxBr >= 160000) {
                            addToStoreType = 2;
                        } else {
                            addToStoreType = 0;
                        }
                    } else if (!vipFee) {
                        if (musicInfo.isFeeSong()) {
                            title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                            imageId = R.drawable.lay_protype_vip;
                            addToStoreType = 0;
                        } else {
                            title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                            imageId = R.drawable.lay_protype_vip;
                            addToStoreType = 0;
                        }
                    } else if (musicInfo.canDownloadCanNotPlayMusic()) {
                        title = AppConstants.PAY_DIALOG_TEXTS.get("downloadOnly");
                        button = AppConstants.PAY_DIALOG_TEXTS.get("downloadOnlyButton");
                        singlePlayButtonTxt = singlePlay ? AppConstants.PAY_DIALOG_TEXTS.get("downloadOnlyLink") : "";
                        imageId = R.drawable.lay_protype_vip;
                        addToStoreType = 0;
                    } else {
                        imageId = R.drawable.lay_protype_vip;
                        addToStoreType = 0;
                    }
                    // From the download page the store type is replaced: 4 when the user lacks
                    // lossless privilege and the song's target bitrate is ±999000, otherwise 1.
                    if (context instanceof MyDownloadMusicActivity) {
                        addToStoreType = !SessionManager.getInstance().hasLosslessPrivilege() && resourceInfo instanceof MusicInfo && Math.abs(musicInfo.getTargetBitrate()) == 999000 ? 4 : 1;
                    }
                    // Types 1 and 4 always open the store page. Type 2 does so only with the song
                    // flag checked below, and type 3 only when the user lacks lossless privilege
                    // and the feature switch is on. For example, a lossless request from a user
                    // without privilege, with the switch on, opens
                    // "/store/m/vip?type=3&songid=<id>" and returns.
                    if (addToStoreType != 0) {
                        boolean useStore = !SessionManager.getInstance().hasLosslessPrivilege() && (addToStoreType == 3 || (addToStoreType == 2 && musicInfo.isQQMusic())) && FeatureSwitch.isEnabled();
                        if (addToStoreType == 1 || addToStoreType == 4 || useStore) {
                            EmbedBrowserActivity.startWithShareTarget(context, ApiRequest.httpBase + "/store/m/vip?type=" + addToStoreType + "&songid=" + id);
                            return;
                        }
                    }
                    typeForLog = "";
                } else {
                    singlePlay = false;
                    title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                    button = AppConstants.PAY_DIALOG_TEXTS.get("unknowbutton");
                    singlePlayButtonTxt = "";
                    imgUrl = "";
                    imageId = R.drawable.lay_protype_vip;
                    typeForLog = "";
                }
                break;
            // Album prompts never offer the single-song link. The title is chosen by comparing
            // eventType, which is the caller's message, with the stored album and VIP texts. The
            // album case builds a cover URL from the id at payAlbumSize.
            case 2:
                singlePlay = false;
                if (id > 0) {
                    url = "" + id;
                }
                if (AppConstants.PAY_DIALOG_TEXTS.get("album").equals(eventType)) {
                    title = AppConstants.PAY_DIALOG_TEXTS.get("album");
                    button = AppConstants.PAY_DIALOG_TEXTS.get("albumbutton");
                    imgUrl = id > 0 ? ImageUrlUtils.getAlbumPicUrl(id, NeteaseMusicUtils.getDimensionPixelSize(R.dimen.payAlbumSize), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.payAlbumSize)) : "";
                    singlePlayButtonTxt = "";
                    imageId = R.drawable.lay_protype_buyalb;
                    typeForLog = "";
                } else if (AppConstants.PAY_DIALOG_TEXTS.get("vip").equals(eventType)) {
                    singlePlayButtonTxt = "";
                    imgUrl = "";
                    imageId = R.drawable.lay_protype_vip;
                    typeForLog = "";
                } else {
                    title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                    button = AppConstants.PAY_DIALOG_TEXTS.get("unknowbutton");
                    singlePlayButtonTxt = "";
                    imgUrl = "";
                    imageId = R.drawable.lay_protype_buyalb;
                    typeForLog = "";
                }
                break;
            // Super quality has a fixed text set, with no URL and no cover.
            case 3:
                singlePlay = false;
                title = AppConstants.PAY_DIALOG_TEXTS.get("superQuality");
                button = AppConstants.PAY_DIALOG_TEXTS.get("superQualitybutton");
                singlePlayButtonTxt = "";
                imgUrl = "";
                imageId = R.drawable.lay_protype_vip;
                typeForLog = "";
                url = "";
                break;
            // With an MV object the URL carries the MV id and its song id. An album-fee MV shows
            // the song's cover, a VIP-fee MV keeps the default VIP texts, and any other MV falls
            // back to the id-only URL and generic texts. A Long id builds the "/payfee?mvId="
            // path.
            case 4:
                singlePlay = false;
                if (resourceInfo instanceof MV) {
                    MV mvInfo = (MV) resourceInfo;
                    if (id > 0) {
                        url = "" + id + "&songId=" + mvInfo.getMvPrivilege().getSid();
                    }
                    boolean vipFee = mvInfo.getMvPrivilege().isVipFee();
                    if (mvInfo.getMvPrivilege().isAlbumFee()) {
                        imgUrl = mvInfo.getMvPrivilege().getSid() > 0 ? ImageUrlUtils.getSongPicUrl(mvInfo.getMvPrivilege().getSid(), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.payAlbumSize), NeteaseMusicUtils.getDimensionPixelSize(R.dimen.payAlbumSize)) : "";
                        title = AppConstants.PAY_DIALOG_TEXTS.get("album");
                        button = AppConstants.PAY_DIALOG_TEXTS.get("albumbutton");
                        imageId = R.drawable.lay_protype_buyalb;
                    } else  if (vipFee) {
                        imageId = R.drawable.lay_protype_vip;
                    } else {
                        if (id > 0) {
                            url = "" + id;
                        }
                        imageId = R.drawable.lay_protype_buyalb;
                        title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                        button = AppConstants.PAY_DIALOG_TEXTS.get("unknowbutton");
                    }
                    singlePlayButtonTxt = "";
                    typeForLog = "";
                } else if (resourceInfo instanceof Long) {
                    url = id > 0 ? "/payfee?mvId=" + id : url;
                    title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                    button = AppConstants.PAY_DIALOG_TEXTS.get("unknowbutton");
                    singlePlayButtonTxt = "";
                    imgUrl = "";
                    imageId = R.drawable.lay_protype_buyalb;
                    typeForLog = "";
                } else {
                    singlePlayButtonTxt = "";
                    imgUrl = "";
                    imageId = R.drawable.lay_protype_vip;
                    typeForLog = "";
                    url = "";
                }
                break;
            // No prompt at all for users who already have VIP Pro. VIP users get upgrade texts and
            // everyone else purchase texts. Type 7 logs source "skin", type 6 "alarm".
            case 6:
            case 7:
                if (SessionManager.getInstance().isVipPro()) {
                    return;
                }
                if (SessionManager.getInstance().isVip()) {
                    title = AppConstants.PAY_DIALOG_TEXTS.get("upgradeVipPro");
                    button = AppConstants.PAY_DIALOG_TEXTS.get("upgradeVipProButton");
                    url = "";
                    typeForLog = "vipupgrade";
                } else {
                    title = AppConstants.PAY_DIALOG_TEXTS.get("buyVipPro");
                    button = AppConstants.PAY_DIALOG_TEXTS.get("buyVipProButton");
                    url = "";
                    typeForLog = "tobuyvippro";
                }
                imgUrl = "";
                imageId = R.drawable.lay_protype_vip_pro;
                source = type == 7 ? "skin" : "alarm";
                break;
            // Types 0 and 5 and any other unlisted type land here with generic texts and an empty
            // URL.
            default:
                title = AppConstants.PAY_DIALOG_TEXTS.get("unknow");
                button = AppConstants.PAY_DIALOG_TEXTS.get("unknowbutton");
                imgUrl = "";
                imageId = R.drawable.lay_protype_vip;
                typeForLog = "";
                url = "";
                break;
        }
        // The single-song link is the main URL plus "&singleSong=true", kept only if singlePlay
        // survived the switch. For example, "42&bitrate=0" becomes "42&bitrate=0&singleSong=true".
        final String singleSongLink = url + (singlePlay ? "&singleSong=" + singlePlay : "");
        // Whether the prompt is an album purchase is read off the chosen image; it forces the log
        // type "tobuyalbum".
        boolean isAlbum = imageId == R.drawable.lay_protype_buyalb;
        // Page-view log type: album wins, then "tobuyvipandone" when the single-song link is
        // offered, else the branch's own type.
        String singleTypeForLog = isAlbum ? "tobuyalbum" : (singlePlay ? "tobuyvipandone" : typeForLog);
        typeForLog = isAlbum ? "tobuyalbum" : typeForLog;
        // Final copies let the anonymous listeners below capture values that were reassigned
        // above.
        final long finalId = id;
        final String finalTypeForLog = typeForLog;
        final String finalSource = source;
        final long finalAlbumId = albumId;
        final String finalUrl = url;
        final int finalType = type;
        // The main button logs the click (album clicks also log the album id), then stops if the
        // network or login gate prompted. Otherwise it opens the URL under the API base, passing
        // along the host Activity's intent.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalType == 6) {
                    EventLogger.logAction("");
                }
                if (isAlbum) {
                    EventLogger.logWithArgs("page", "trigger", PlaybackDialogs.getSourceName(trigger), "name", "box", "type", singleTypeForLog, "source", finalSource, "sourceid", finalId + "", "", finalAlbumId);
                } else {
                    EventLogger.logWithArgs("click", "trigger", getSourceName(trigger), "type", finalTypeForLog, "name", "box", "source", finalSource, "sourceid", finalId + "");
                }

                if (PlaybackDialogs.checkNetworkOrLogin(context)) return;

                Intent cameIntent = context instanceof Activity ? ((Activity) context).getIntent() : null;
                EmbedBrowserActivity.startWithRedirect(context, ApiRequest.httpBase + finalUrl, cameIntent);
            }
        };
        // The single-song link exists only when singlePlay is still true; it goes through the same
        // gate before opening its link.
        View.OnClickListener singlePlayListener = !singlePlay ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logWithArgs("click", "trigger", getSourceName(trigger), "type", "tobuyone", "name", "box",
                        "source", finalSource, "sourceid", finalId + "");

                if (PlaybackDialogs.checkNetworkOrLogin(context)) return;

                Intent cameIntent = context instanceof Activity ? ((Activity) context).getIntent() : null;
                EmbedBrowserActivity.startWithRedirect(context, ApiRequest.httpBase + singleSongLink, cameIntent);
            }
        };
        // A non-blank eventType, such as the server message from handleResourceClick, replaces the
        // chosen title text.
        if (StringUtils.isNotBlank(eventType)) {
            title = eventType;
        }
        if (isAlbum) {
            EventLogger.logWithArgs("page", "trigger", getSourceName(trigger), "name", "box", "type", singleTypeForLog, "source", source, "sourceid", id + "", "", albumId);
        } else {
            EventLogger.logWithArgs("page", "trigger", getSourceName(trigger), "name", "box", "type", singleTypeForLog, "source", source, "sourceid", id + "");
        }
        // Title id 0 with showCancel true makes the card hide its title and centre the text, which
        // is shown in the subtitle slot.
        showIntroDialog(context, 0, title, 0, true, button, imageId, listener, singlePlayListener, singlePlayButtonTxt, imgUrl);
        // In debug builds, a toast with privilege and session details appears alongside the
        // prompt.
        if (DebugLogger.isDebugEnabled()) {
            if (resourceInfo instanceof MusicInfo) {
                MusicInfo m = (MusicInfo) resourceInfo;
                showToastMessage("" + m.getSp().toDebugString() + "" + SessionManager.getInstance().getDebugInfo());
            } else {
                showToastMessage("" + trigger + "" + type + "" + maxBr + "" + SessionManager.getInstance().getDebugInfo());
            }
        }
    }

    /**
     * Maps trigger codes to log names; 4 and 6 share a name, and unlisted codes get the default.
     */
    private static String getSourceName(int sourceType) {
        switch (sourceType) {
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
            case 6:
                return "";
            case 5:
                return "";
            case 7:
                return "";
            default:
                return "";
        }
    }

    public static void showGuardedDialog(Context context, String title, String content, final View.OnClickListener clickListener) {
        // The message dialog appears only when the network gate passes and the user is logged in;
        // otherwise the gate has already prompted.
        if (!checkNetworkOrLogin(context)) {
            DialogHelper.showMessageDialog(context, title, content, clickListener);
        }
    }

    /**
     * A null song shows the general off-shelf dialog. Status -100 shows a region dialog whose
     * second button opens the location help page. Status -200 shows a toast. Any other status
     * shows nothing.
     */
    public static void showOfflineStatusDialog(final MusicInfo info, final Context context) {
        if (info == null) {
            DialogHelper.showSimpleDialog(context, R.string.resourceOffShelfAllToast);
        } else if (info.getSp().getOfflinestatus() == -100) {

            EventLogger.logAction("");

            DialogHelper.showSimpleActionDialog(context, null, R.string.resourceOffShelfAreaChinaToast, R.string.iKnown, R.string.resourceOffShelfAreaChinaLocationErrorBtn, new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {

                    EventLogger.logAction("");

                    super.onNegative(dialog);
                    EmbedBrowserActivity.startWithShareTarget(context, ApiRequest.locationHelpUrl);
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    EventLogger.logAction("");

                    super.onPositive(dialog);
                }

            });
        } else if (info.getSp().getOfflinestatus() == -200) {
            PlaybackDialogs.showToastResId(R.string.resourceOffShelfAllToast);
        }
    }

    // trigger is the checked action (also passed on as the pay dialog trigger); referAction is 1 for a single song, 2 for a list.
    private static void checkMusicAccess(final MusicInfo info, final Context context, int trigger, int referAction) {
        if (info == null) {
            showOfflineStatusDialog(null, context);
        } else {
            if (!info.hasCopyRight()) {
                if (info.shouldGetToast()) {
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            final String msg = ApiClient.getInstance().getCopyrightToast(info.getId());
                            if (context == null || !(context instanceof Activity)
                                    || ((Activity) context).isFinishing()) return;
                            if (StringUtils.isBlank(msg)) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showOfflineStatusDialog(info, context);
                                    }
                                });
                            } else {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastMessage(msg);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    showOfflineStatusDialog(info, context);
                }

            } else if (info.isFeeSong()) {
                if (info.isPayedMusic()) {
                    if (trigger == 5 && info.canPlayCanNotDownloadMusic()) {
                        PlaybackDialogs.showCannotPlayDialog(context);
                    } else if (trigger == 4 && info.canDownloadCanNotPlayMusic()) {
                        PlaybackDialogs.showDownloadDialog(context, info);
                    } else {
                        PlaybackDialogs.showToastResId(R.string.resourceOffShelfAllToast2);
                    }
                } else {
                    // Pay prompt with no bitrate. The single-song option is offered only for a
                    // single-song check (referAction 1) and only when the song allows it.
                    PlaybackDialogs.showMusicPayDialog(info, context, 0, referAction == 1 ? info.canBuySingleSong() : false, trigger);
                }
            } else {
                if (trigger == 5 && info.canPlayCanNotDownloadMusic()) {
                    PlaybackDialogs.showCannotPlayDialog(context);
                } else {
                    if (info.isPrivateCloudNotMatchMusic()) {
                        showToastRes(context, R.string.notMatchedPrivateCloudShareFail);
                    } else {
                        PlaybackDialogs.showToastResId((info.getSp().getOfflinestatus() == -100) ? R.string.resourceOffShelfAreaToast : R.string.resourceOffShelfAllToast);
                    }
                }
            }
        }
    }

    public static void showDownloadDialog(final Context context, final MusicInfo info) {
        DialogHelper.showMessageDialog(context, R.string.musicCanDownloadAndCanNotPlay, R.string.download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the download with an action created for this song from the same context.
                DownloadHelper.downloadMusic(context, info, DownloadHelper.createDownloadAction(context, info));
            }
        });
    }

    public static void showCannotPlayDialog(final Context context) {
        DialogHelper.showSimpleDialog(context, R.string.musicCanPlayAndCanNotDownload);
    }

    /**
     * Returns true when the action is refused and a prompt has been shown. trigger is both the
     * action code for canMusicAction and the action passed on to checkMusicAccess.
     */
    public static boolean tryPlayMusic(MusicInfo musicInfo, Context context, int trigger) {
        boolean canPlay = canMusicAction(null, musicInfo, trigger, true);
        if (!canPlay) {
            checkMusicAccess(musicInfo, context, trigger, 1);
        }
        return !canPlay;
    }

    /** tryPlayMusic under the name the song identify page calls: true when the song may not be played. */
    public static boolean checkRestricted(MusicInfo musicInfo, Context context, int trigger) {
        return tryPlayMusic(musicInfo, context, trigger);
    }

    /** showToastMessage under the name the song identify page calls. */
    public static void showMessage(String msg) {
        showToastMessage(msg);
    }

    /**
     * Returns true when refused. A null MV counts as refused, but showMvPayDialog then shows
     * nothing.
     */
    public static boolean tryPlayMv(MV mvInfo, Context context, int trigger) {
        boolean canPlay = canMvAction(mvInfo, trigger);
        if (!canPlay) {
            PlaybackDialogs.showMvPayDialog(mvInfo, context, trigger);
        }
        return !canPlay;
    }

    /**
     * Checks action 4 (playability, which the adapter may also grant) and, when refused, runs the
     * single-song access checks with action 4.
     */
    public static boolean tryDownloadMusic(MusicListAdapter adapter, MusicInfo musicInfo, Context context) {
        boolean canPlay = canMusicAction(adapter, musicInfo, 4, true);
        if (!canPlay) {
            checkMusicAccess(musicInfo, context, 4, 1);
        }
        return !canPlay;
    }

    /**
     * Actions 1 and 3 are always allowed, 2 asks for comments, 5 for MV download, 6 for MV play.
     * Action 4, unknown codes and a null MV are refused.
     */
    private static boolean canMvAction(MV mvInfo, int action) {
        if (mvInfo == null) {
            return false;
        }
        switch (action) {
            case 1:
                return true;
            case 2:
                return mvInfo.canCmt();
            case 3:
                return true;
            case 5:
                return mvInfo.canDownloadMv();
            case 6:
                return mvInfo.canPlayMv();
            default:
                return false;
        }
    }

    /**
     * Action codes: 1 share, 2 comment, 3 subscribe, 4 play (the adapter can grant it even when
     * the song alone cannot), 5 download. checkPermission chooses the stricter download check and
     * matters only for 5. A null song or unknown code is refused.
     */
    private static boolean canMusicAction(MusicListAdapter adapter, MusicInfo musicInfo, int action, boolean checkPermission) {
        if (musicInfo == null) {
            return false;
        }
        switch (action) {
            case 1:
                return musicInfo.canShare();
            case 2:
                return musicInfo.canCmt();
            case 3:
                return musicInfo.canSub();
            case 4:
                if (adapter != null) {
                    return adapter.isPlayable(musicInfo) || musicInfo.canPlayMusic();
                } else {
                    return musicInfo.canPlayMusic();
                }
            case 5:
                return checkPermission ? musicInfo.canRealDownloadMusic() : musicInfo.canDownloadMusic();
            default:
                return false;
        }
    }

    /**
     * With checkPlay, a blocking result from the list check (action 3) returns true at once.
     * Otherwise the map is cleared so entries from that pass do not count, and the list is checked
     * for download (action 5) with the lighter download test.
     */
    public static boolean tryDownloadMusics(Context context, List<MusicInfo> musics, Map<Long, MusicInfo> downloadMusics, Boolean hasMigu, boolean checkPlay) {
        if (checkPlay && checkListPlayable(context, musics, downloadMusics)) {
            return true;
        } else {
            if (downloadMusics != null) {
                downloadMusics.clear();
            }
            return checkMusicList(context, musics, downloadMusics, 5, null, hasMigu);
        }
    }

    public static boolean checkDownloadLevel(int targetLevel, Collection<MusicInfo> musicInfos) {
        // An empty or null collection counts as meeting the level. Otherwise true as soon as one
        // song's download ceiling reaches targetLevel. Songs without privilege data are skipped,
        // so a list made only of those gives false.
        if (musicInfos == null || musicInfos.size() == 0) return true;

        for (MusicInfo musicInfo : musicInfos) {
            if (musicInfo == null || musicInfo.getSp() == null) continue;
            if (musicInfo.getSp().getDownMaxLevel() >= targetLevel) return true;
        }
        return false;
    }

    public static boolean checkListPlayable(Context context, List<MusicInfo> musics, Map<Long, MusicInfo> downloadMusics) {
        return checkMusicList(context, musics, downloadMusics, 3, null, null);
    }

    public static boolean checkListDownloadable(Context context, List<MusicInfo> musics, Map<Long, MusicInfo> downloadMusics, MusicListAdapter adapter) {
        return checkMusicList(context, musics, downloadMusics, 4, adapter, null);
    }

    public static boolean checkListPrivilege(Context context, List<MusicInfo> musics, Map<Long, MusicInfo> downloadOrPlayMusics) {
        return checkMusicList(context, musics, downloadOrPlayMusics, 1, null, null);
    }

    /**
     * Allowed songs are put in the map by id, so duplicates collapse. Returns true, after
     * prompting for one refused song with referAction 2, only when a map was given and nothing was
     * allowed. A null map always gives false with no prompt. A null or empty list gives false.
     */
    private static boolean checkMusicList(Context context, List<MusicInfo> musics, Map<Long, MusicInfo> downloadOrPlayMusics, int action, MusicListAdapter adapter, Boolean hasMigu) {
        if (musics == null || musics.size() == 0) return false;

        // Allowed songs go into the map; of the rest, the first one is remembered unless a later VIP-fee song replaces it.
        MusicInfo noCopyRightInfo = null;
        // Remembered song, traced: refused non-VIP A is kept, then refused VIP B replaces it, then
        // refused non-VIP C leaves B. Allowed songs never replace it, and null entries are
        // skipped.
        for (MusicInfo musicInfo : musics) {
            if (musicInfo != null) {
                // Tracking runs only while the flag is FALSE, so once a song reports true it stays
                // true. A null flag turns tracking off.
                if (hasMigu != null && !hasMigu) {
                    hasMigu = musicInfo.isMiGuMusic();
                }

                if (downloadOrPlayMusics != null && canMusicAction(adapter, musicInfo, action, false)) {
                    downloadOrPlayMusics.put(musicInfo.getId(), musicInfo);
                    musicInfo = noCopyRightInfo;
                } else if (noCopyRightInfo != null && !musicInfo.getSp().isVipFee()) {
                    musicInfo = noCopyRightInfo;
                }
                noCopyRightInfo = musicInfo;
            }
        }
        if (downloadOrPlayMusics != null && downloadOrPlayMusics.size() == 0 && musics.size() > 0) {
            // Every non-null song was refused here. If all entries were null, the remembered song
            // is null and the general off-shelf dialog shows.
            checkMusicAccess(noCopyRightInfo, context, action, 2);
            return true;
        }
        return false;
    }

    public static boolean checkNetworkBlocked(Context context) {
        // Wi-Fi-only is checked first and short-circuits, so at most one of the two prompts
        // appears.
        return checkWifiOnly(context) || checkNetworkAvailable(context);
    }

    public static boolean checkLoginRequired(Context context) {

        // Anonymous users are sent to the login screen; true means the caller must stop.
        if (NeteaseMusicUtils.isAnonymous()) {
            LoginActivity.start(context);
            return true;
        }
        return false;
    }

    public static boolean checkNetworkOrLogin(Context context) {

        // Network problems are reported before login is asked for.
        return checkNetworkBlocked(context) || checkLoginRequired(context);
    }

    public static void openUrlInBrowser(Context context, String url) {
        // A null context or blank URL is ignored. A device with no app for the link gets a toast
        // instead of a crash.
        if (context == null || StringUtils.isBlank(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToastRes(context, R.string.cannotopenbrowser);
        }
    }

    public static SpannableString buildImageTextSpan(final Context context, final String text, String titleText, final int textSize, TextView myTextView) {
        // Same span with no horizontal padding inside the label.
        return buildImageTextSpanWithPadding(context, text, titleText, textSize, 0, myTextView);
    }

    /**
     * A blank label gives just the title, or "" when that is blank too. Otherwise the label is
     * drawn over a "[img]" placeholder, followed by a space and the title. The label is as wide as
     * the text plus 10 dp and as tall as the font's top-to-bottom span plus 2 dp, at textSize in
     * sp.
     */
    public static SpannableString buildImageTextSpanWithPadding(final Context context, final String text, String titleText, final int textSize, final int paddingLeftAndRight, TextView myTextView) {
        SpannableString spanText;
        if (StringUtils.isBlank(text)) {
            spanText = new SpannableString(StringUtils.isBlank(titleText) ? "" : titleText);
        } else {
            TextImageDrawable textImageDrawable = new TextImageDrawable(context, text, textSize, paddingLeftAndRight);
            Rect bounds = new Rect();
            Paint textPaint = new Paint();
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int maxHeight = textPaint.getFontMetricsInt().bottom - textPaint.getFontMetricsInt().top + NeteaseMusicUtils.dpToPx(2);
            textImageDrawable.mutate().setBounds(0, 0, bounds.width() + NeteaseMusicUtils.dpToPx(10), maxHeight);
            // Draws the label vertically centred on the text line.
            ImageSpan imgSpan = new ImageSpan(textImageDrawable, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable drawable = getDrawable();
                    canvas.save();
                    // Centres the drawable on the text line. For example, baseline y=40 with
                    // ascent -30 and descent 8 puts the line's centre at (8+80-30)/2=29; minus
                    // half of a 40 px drawable gives a top of 9.
                    int transY = (paint.getFontMetricsInt().descent + y + y + paint.getFontMetricsInt().ascent) / 2 - drawable.getBounds().bottom / 2;
                    canvas.translate(x, transY);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            };
            spanText = new SpannableString("[img] " + titleText);
            // The image replaces exactly the five placeholder characters and leaves the space
            // before the title.
            spanText.setSpan(imgSpan, 0, "[img]".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        }
        return spanText;
    }

    public static void showSafetyCertificatePrompt(final Context context) {
        // Only unverified sessions are prompted. The button opens the security page with a
        // URL-encoded return address as its source.
        if (!SessionManager.getInstance().isSecurityVerified()) {
            DialogHelper.showMessageDialog(context, R.string.safetyCertificatePrompt, R.string.goToSafetyCertificate, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmbedBrowserActivity.startWithShareTarget(context, ApiRequest.securityUrl + "?source=" + URLEncoder.encode("orpheus://pointsecurity/finished"));
                }
            });
        }
    }

    /**
     * Pairs a link's start and end in the rewritten text with the original link text it stands
     * for.
     */
    private static class LinkRange {
        int[] range = {};
        String text;

        private LinkRange(int[] range, String viewText) {
            this.range = range;
            this.text = viewText;
        }
    }

    /**
     * Start and end of each match in order of appearance, end exclusive; no matches gives an empty
     * list.
     */
    public static ArrayList<int[]> findLinkRanges(String content) {
        Matcher matcher = linkPattern.matcher(content);
        ArrayList<int[]> ranges = new ArrayList<int[]>();
        while (matcher.find()) {
            ranges.add(new int[]{matcher.start(), matcher.end()});
        }
        return ranges;
    }

    public static final Pattern linkPattern = Pattern.compile("");

    // Replaces each link with the link hint text and makes the hint clickable.
    public static CharSequence linkifyText(String content, boolean isLinkable, Context context) {

        // Null content is treated as empty text.
        if (content == null) content = "";

        if (isLinkable) {
            ArrayList<int[]> ranges = findLinkRanges(content);
            ArrayList<LinkRange> linkRanges = new ArrayList<LinkRange>();
            StringBuilder actualContent = new StringBuilder();
            String viewText = NeteaseMusicApplication.getInstance().getString(R.string.httpLinkHint);
            int start = 0;
            int offset = 0;
            for (int[] range : ranges) {
                String linkText = content.substring(range[0], range[1]);
                // offset is how much shorter the rewritten text is than the original so far. For
                // example, a 12-character link at 4–16 with a 4-character hint renders at 4–8 and
                // offset becomes 8; a second link at 20–30 then renders at 12–16.
                int[] renderRange = new int[]{range[0] - offset, range[0] + viewText.length() - offset};
                String actualRawText = content.substring(start, range[0]);

                offset += linkText.length() - viewText.length();
                actualContent.append(actualRawText + viewText);
                start = range[1];

                linkRanges.add(new LinkRange(renderRange, linkText));

            }
            // Copies whatever follows the last link, or all of the content when there are no
            // links.
            actualContent.append(content.substring(start, content.length()));

            SpannableString spanContent = new SpannableString(actualContent.toString());
            for (LinkRange linkRange : linkRanges) {
                int[] range = linkRange.range;

                spanContent.setSpan((new ClickableLinkSpan(linkRange.text)), range[0], range[1],
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The link icon replaces the first three characters of each hint, while the whole
                // hint stays clickable.
                spanContent.setSpan(new ImageSpan(context, R.drawable.nact_icn_link, ImageSpan.ALIGN_BASELINE),
                        range[0], range[0] + "img".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spanContent;
        } else {
            return new SpannableString(content);
        }
    }

    /**
     * Lists Auto (0) and then each of 128k, 192k, 320k and 999k up to the song's maxbr, marking
     * paid ones with an icon. For VIP-fee songs every level above freeLevel is paid, and when none
     * is free Auto is marked too. For example, freeLevel 128000 marks 192k, 320k and lossless;
     * freeLevel 0 marks everything.
     */
    public static MaterialDialog showQualitySelector(final int currentBitRate, final Context context, final MusicInfo info, QualityCallback callback) {
        List<Integer> qualities = Arrays.asList(128000, 192000, 320000, 999000);
        List<Integer> payedQualities = new ArrayList<>();
        // Lossless is always in the paid set, so its icon choice below rests on the fee flags
        // alone.
        payedQualities.add(999000);
        if (info.getSp().isVipFee()) {
            boolean lowQuality = true;
            for (Integer quality : qualities) {
                if (quality > info.getSp().getFreeLevel()) {
                    payedQualities.add(quality);
                } else {
                    lowQuality = false;
                }
            }
            if (lowQuality) {
                payedQualities.add(0);
            }
        }
        int maxBr = info.getSp().getMaxbr();
        final ArrayList<Integer> bitRates = new ArrayList<Integer>();
        final ArrayList<CharSequence> displayTexts = new ArrayList<CharSequence>();
        CharSequence displayText = context.getString(R.string.musicQualityAuto);
        if (payedQualities.contains(0)) {
            displayText = new SpannableString(displayText);
            ((SpannableString) displayText).setSpan(new ImageSpan(VipIconHelper.getVipIcon(), ImageSpan.ALIGN_BASELINE), displayText.length() - 1, displayText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        displayTexts.add(displayText);
        bitRates.add(0);
        if (maxBr >= 128000) {
            displayText = context.getString(R.string.musicQualityNormal);
            if (payedQualities.contains(128000)) {
                displayText = new SpannableString(displayText);
                ((SpannableString) displayText).setSpan(new ImageSpan(VipIconHelper.getVipIcon(), ImageSpan.ALIGN_BASELINE), displayText.length() - 1, displayText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            displayTexts.add(displayText);
            bitRates.add(128000);
        }
        if (maxBr >= 192000) {
            displayText = context.getString(R.string.musicQualityHigh);
            if (payedQualities.contains(192000)) {
                displayText = new SpannableString(displayText);
                ((SpannableString) displayText).setSpan(new ImageSpan(VipIconHelper.getVipIcon(), ImageSpan.ALIGN_BASELINE), displayText.length() - 1, displayText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            displayTexts.add(displayText);
            bitRates.add(192000);
        }
        if (maxBr >= 320000) {
            displayText = context.getString(R.string.musicQualityHigher);
            if (payedQualities.contains(320000)) {
                displayText = new SpannableString(displayText);
                ((SpannableString) displayText).setSpan(new ImageSpan(VipIconHelper.getVipIcon(), ImageSpan.ALIGN_BASELINE), displayText.length() - 1, displayText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            displayTexts.add(displayText);
            bitRates.add(320000);
        }
        if (maxBr >= 999000) {
            displayText = new SpannableString(context.getString(R.string.musicQualityLossless));
            ((SpannableString) displayText).setSpan(new ImageSpan(payedQualities.contains(999000) && !info.getSp().isAlbumFee() && !info.getSp().isMusicFee() ? VipIconHelper.getLosslessVipIcon() : VipIconHelper.getLosslessIcon(), ImageSpan.ALIGN_BASELINE), displayText.length() - 1, displayText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            displayTexts.add(displayText);
            bitRates.add(999000);
        }
        final SharedPreferences prefs = AppPreferences.getPreferences();

        // The checked row is the first whose bitrate equals currentBitRate, or Auto when the
        // stored preference equals the first array value. The loop stops at a match, so the
        // lossless index is only recorded when no earlier row matched.
        int[] bitRateValues = context.getResources().getIntArray(R.array.playQualityValue);
        final int targetIndex = NeteaseMusicUtils.getPlayQuality();
        int selectedIndex = -1;
        int losslessIndex = -1;
        for (int i = 0, length = bitRates.size(); i < length; i++) {
            int quality = bitRates.get(i);
            if ((quality == 0 && targetIndex == bitRateValues[0]) || quality == currentBitRate) {
                selectedIndex = i;
                break;
            }
            if (quality == 999000) losslessIndex = i;
        }
        // Fall back to the lossless entry when a bitrate above 320k is not in the list.
        if (selectedIndex == -1 && currentBitRate > 320000 && losslessIndex != -1) {
            selectedIndex = losslessIndex;
        }
        Object title;
        // Fee songs with some free level get the "high quality is paid" title, free-play songs a
        // plain title, and the rest the "all quality is paid" title. The first 8 characters take
        // the main style and the rest the secondary style, so those strings must be at least 8
        // characters long.
        if (info.getSp().getFreeLevel() > 0 && info.isFeeSong()) {
            SpannableString trailingPart = new SpannableString(context.getString(R.string.selectPlayQualityWithHighQualityPay));
            trailingPart.setSpan(new TextAppearanceSpan(context, R.style.PlayQualitySelectorTitleSpan), 8, trailingPart.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            trailingPart.setSpan(new TextAppearanceSpan(context, R.style.PlayQualitySelectorTitleMainSpan), 0, 8, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            title = trailingPart;
        } else if (info.isFreePlayMusic()) {
            title = context.getString(R.string.selectPlayQuality);
        } else {
            SpannableString trailingPart = new SpannableString(context.getString(R.string.selectPlayQualityWithAllQualityPay));
            trailingPart.setSpan(new TextAppearanceSpan(context, R.style.PlayQualitySelectorTitleSpan), 8, trailingPart.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            trailingPart.setSpan(new TextAppearanceSpan(context, R.style.PlayQualitySelectorTitleMainSpan), 0, 8, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            title = trailingPart;
        }
        final QualityCallback qualityCallback = callback;
        // A level above the song's play ceiling opens the pay prompt for that bitrate with trigger
        // 7, and anonymous users choosing 320k go to login. Otherwise a change clears the song URL
        // cache and notifies the callback. For pay-only non-VIP songs a change means differing
        // from the bitrate now playing; for others it means differing from the stored preference.
        // Lossless is saved only for users with lossless privilege.
        return DialogHelper.showListDialog(context, title, displayTexts.toArray(new CharSequence[displayTexts.size()]), null, selectedIndex, new ChoiceListAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                super.onItemSelected(dialog, itemView, position, text);
                int selectedBitRate = bitRates.get(position);
                if (info.getSp().getPlayMaxLevel() < selectedBitRate) {
                    PlaybackDialogs.showMusicPayDialog(info, context, selectedBitRate, info.canBuySingleSong(), 7);
                } else if (selectedBitRate != 320000 || !NeteaseMusicUtils.isAnonymous()) {
                    final int targetQualityLevel = mapQualityToIndex(selectedBitRate, bitRateValues);
                    if (info.isPayAndNotVip()) {
                        if (selectedBitRate != NeteaseMusicUtils.normalizeBitrate(NeteaseMusicApplication.getInstance().getCurrentBitRate())) {
                            if (selectedBitRate != 999000) {
                                prefs.edit().putInt("playQuality", targetQualityLevel).commit();
                            }
                            PlayService.clearSongUrlCacheStatic();
                            if (qualityCallback != null) {
                                qualityCallback.onQualitySelected(selectedBitRate);
                            }
                        }
                    } else if (targetQualityLevel != targetIndex) {
                        if (SessionManager.getInstance().hasLosslessPrivilege() || selectedBitRate != 999000) {
                            prefs.edit().putInt("playQuality", targetQualityLevel).commit();
                        }
                        PlayService.clearSongUrlCacheStatic();
                        if (qualityCallback != null) {
                            qualityCallback.onQualitySelected(selectedBitRate);
                        }
                    }
                } else {
                    LoginActivity.start(context);
                }
            }
        });
    }

    /**
     * Maps 0, 128k, 192k and 320k to array entries 0–3; any other rate, lossless included, maps to
     * entry 4, so the array needs at least five values.
     */
    private static int mapQualityToIndex(int bitRate, int[] bitRates) {
        if (bitRate == 0) {
            return bitRates[0];
        } else if (bitRate == 128000) {
            return bitRates[1];
        } else if (bitRate == 192000) {
            return bitRates[2];
        } else if (bitRate == 320000) {
            return bitRates[3];
        }
        return bitRates[4];
    }

    /**
     * Link span whose press state and look are set here. A non-null click listener takes priority
     * on tap; otherwise a non-blank URL opens in the embedded browser.
     */
    public static class ClickableLinkSpan extends TextViewFixTouchConsume.ProfileLinkSpan {
        private boolean highlighted = false;

        @Override
        public void setPressed(boolean pressed) {
            highlighted = pressed;
        }

        private View.OnClickListener clickListener;

        public ClickableLinkSpan(String url) {
            this.url = url;
        }

        private String url;

        @Override
        public void onClick(View widget) {
            if (clickListener != null) {
                clickListener.onClick(widget);
            } else if (StringUtils.isNotBlank(url)) {
                EmbedBrowserActivity.startWithShareTarget(widget.getContext(), url);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // No underline and a fixed link colour. The themed background shows only while
            // pressed; otherwise it is 0, which is transparent.
            ds.setUnderlineText(false);
            ds.setColor(NeteaseMusicApplication.getInstance().getResources()
                    .getColor(R.color.atNicknameFg));
            if (highlighted) {
                ds.bgColor = NeteaseMusicApplication.getInstance().getThemeManager()
                        .getThemedColorRes(R.color.theme_color_c8_ccc);
            } else {
                ds.bgColor = 0;
            }
        }
    }

    /**
     * Receives the position picked in showChoiceDialog.
     */
    public interface ChoiceCallback {
        void onChoiceSelected(int choice);
    }

    /**
     * Receives the chosen bitrate in bps, or 0 for Auto.
     */
    public interface QualityCallback {
        void onQualitySelected(int bitrate);
    }

    public static void showPointInsufficientDialog(final Context context) {
        // The button opens the points page in the embedded browser.
        DialogHelper.showMessageDialog(context, R.string.lackOfPointForDownload, R.string.earnPoints, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmbedBrowserActivity.startWithShareTarget(context, ApiRequest.gainIndexUrl);
            }
        });
    }

    public static void showCreditInsufficientDialog(final Context context) {
        // Opens the same points page as showPointInsufficientDialog, with the credit wording.
        DialogHelper.showMessageDialog(context, R.string.creditInsufficient, R.string.makeCredit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmbedBrowserActivity.startWithShareTarget(context, ApiRequest.gainIndexUrl);
            }
        });
    }

    public static void show(Context context, int resId) {
        // This alias and the ones below all end in showToastResId or showToastMessage, so they
        // share the single replaceable toast.
        showToastRes(context, resId);
    }

    public static void show(int resId) {
        showToastResId(resId);
    }

    public static void showResToast(int resId) {
        showToastResId(resId);
    }

    public static void toast(int resId) {
        showToastResId(resId);
    }

    public static void showGlobal(int resId) {
        showToastResId(resId);
    }

    public static void showToast(Context context, int resId) {
        showToastRes(context, resId);
    }

    public static void showToast(Context context, String text) {
        showToastText(context, text);
    }

    public static void showToast(int resId) {
        showToastResId(resId);
    }

    public static void showToast(String text) {
        showToastMessage(text);
    }

    public static void showTextToast(String text) {
        showToastMessage(text);
    }

    public static void toastText(String text) {
        showToastMessage(text);
    }

    /** Tells when there is no network; true then */
    public static boolean checkOffline(Context context) {
        // Returns true, after the "no network" toast, when there is no network.
        return checkNetworkAvailable(context);
    }

    public static boolean checkOfflineAndPrompt(Context context) {
        return checkNetworkAvailable(context);
    }

    public static boolean isOfflineWithToast(Context context) {
        return checkNetworkAvailable(context);
    }

    public static boolean checkNeedLogin(Context context) {
        return checkLoginRequired(context);
    }

    /** Tells when the network can't be used or "Wi-Fi only" holds; true then */
    public static boolean promptIfRestricted(Context context) {
        return checkNetworkBlocked(context);
    }

    public static boolean isShareBlocked(Context context) {
        // True when the network gate or the login gate stopped the action, after the matching
        // prompt.
        return checkNetworkOrLogin(context);
    }

    public static boolean isSubscribeBlocked(Context context) {
        return checkNetworkOrLogin(context);
    }

    /** Managing songs (adding to a playlist and so on) needs a login */
    public static boolean shouldBlockAction(Context context) {
        return checkLoginRequired(context);
    }

    public static boolean checkUnavailableMusics(Context context, List<MusicInfo> musics, Map<Long, MusicInfo> downloadOrPlayMusics) {
        // Same as checkListPrivilege: the share check (action 1) over the list.
        return checkListPrivilege(context, musics, downloadOrPlayMusics);
    }

    public static void showDownloadLimitDialog(Context context) {
        // Shows the credit-shortage dialog.
        showCreditInsufficientDialog(context);
    }

    public static void showPointsNotEnoughDialog(Context context) {
        showPointInsufficientDialog(context);
    }

    /** Asks for the safety check when the points run high */
    public static void showPointsTip(Context context) {
        showSafetyCertificatePrompt(context);
    }

    public static void showVipThemeDialog(Context context, ThemeInfo info, int trigger) {
        showThemePayDialog(context, info, trigger);
    }

    public static void showAlarmSetToast(boolean scheduled) {
        // Picks the "set" or "cancelled" alarm message.
        showToastResId(scheduled ? R.string.alarmClockSetToast : R.string.alarmClockCancelToast);
    }

    /** Each screen tells of a failed image load only once */
    private static final java.util.Map<Context, Boolean> loadFailHintShown = new java.util.WeakHashMap<Context, Boolean>();

    public static boolean hasShownLoadFailHint(Context context) {
        // Weak keys let a finished screen's context be collected, and its entry disappears with
        // it.
        return loadFailHintShown.containsKey(context);
    }

    public static void setLoadFailHintShown(Context context) {
        // Once marked, a screen stays marked for as long as its context is alive.
        loadFailHintShown.put(context, Boolean.TRUE);
    }
}
