/*
 * Builds and shows themed MaterialDialog instances: message and confirm boxes, lists, checkbox
 * prompts, and text inputs for a color, a playlist name and a cache limit. Each dialog starts from
 * createThemedBuilder, which picks light or night colors from the theme manager, then applyOptions
 * fills title, content and button labels from values that may be text or string resource ids. Many
 * public methods only forward to others with default arguments, converging on showConfirmDialog,
 * buildActionDialog, buildListDialog or a dedicated builder method. Results reach callers only
 * through the callbacks they pass in.
 */
package com.netease.cloudmusic.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.afollestad.materialdialogs.MaterialDialog.InputCallback;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.task.PlaylistFetchTask;
import com.netease.cloudmusic.theme.core.ThemeResourceManager;
import com.netease.cloudmusic.theme.ui.CustomThemeCheckBox;
import com.netease.cloudmusic.theme.ui.CustomThemeTextView;
import com.netease.cloudmusic.ui.widget.ColorPicker;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.util.ArrayList;

public class DialogHelper {
    /**
     * Receives the checkbox state, called from showCheckboxDialog only when its positive button is
     * pressed.
     */
    public static interface CheckCallback {
        void onChecked(boolean checked);
    }

    /**
     * Returns a new Builder on each call with theme, widget, button, title, content and background
     * colors set but no text, so callers add labels through applyOptions or the builder.
     */
    public static Builder createThemedBuilder(Context context) {
        Builder builder = new Builder(context);
        ThemeResourceManager themeManager = NeteaseMusicApplication.getInstance().getThemeManager();
        builder.theme(themeManager.isNightTheme() ? Theme.DARK : Theme.LIGHT);
        // Light and custom themes always get the fixed blue accent, and the remaining themes take
        // the theme color. The value reaches widgetColor() even in night theme, where the branch below uses
        // fixed resources instead of it.
        int accentColor = (themeManager.isLightTheme() || themeManager.isCustomTheme()) ? NeteaseMusicApplication.getInstance().getResources().getColor(R.color.md_material_btn_blue) : NeteaseMusicApplication.getInstance().getThemeManager().getThemeColor();

        builder.widgetColor(accentColor);
        if (themeManager.isNightTheme()) {
            // night theme uses fixed night colors
            builder.positiveColorRes(R.color.nightY3);
            builder.negativeColorRes(R.color.nightY3);
            builder.neutralColorRes(R.color.nightY3);
            builder.titleColorRes(R.color.nightY3);
            builder.contentColorRes(R.color.nightY4);
            builder.backgroundColor(0xff26282c);
        } else {
            // Outside night theme all three buttons share accentColor, so they follow the theme
            // color except in light and custom themes.
            builder.positiveColor(accentColor);
            builder.negativeColor(accentColor);
            builder.neutralColor(accentColor);
            builder.titleColorRes(R.color.theme_color_c3_333);
            builder.contentColorRes(R.color.theme_color_c4_666);
            builder.backgroundColor(0xfcffffff);
        }
        return builder;
    }

    // each text may be a CharSequence or a string resource id; null or 0 leaves it unset
    private static Builder applyOptions(Object title, Object content, Object positiveText, Object negativeText, Object neutralText, Builder builder) {
        // With a null builder nothing is applied and null comes back.
        if (builder == null) {
            return builder;
        }

        if (title != null) {
            if (title instanceof CharSequence) {
                builder.title((CharSequence) title);
            }
            // An Integer goes to the resource-id overload, so 0 is skipped instead of being looked
            // up as a resource; a value of any other type, such as a Long, sets nothing.
            if (title instanceof Integer && (Integer) title != 0) {
                builder.title((Integer) title);
            }
        }

        if (content != null) {
            if (content instanceof CharSequence) {
                builder.content((CharSequence) content);
            }
            if (content instanceof Integer && (Integer) content != 0) {
                builder.content((Integer) content);
            }
        }

        if (positiveText != null) {
            if (positiveText instanceof CharSequence) {
                builder.positiveText((CharSequence) positiveText);
            }
            if (positiveText instanceof Integer && (Integer) positiveText != 0) {
                builder.positiveText((Integer) positiveText);
            }
        }

        if (negativeText != null) {
            if (negativeText instanceof CharSequence) {
                builder.negativeText((CharSequence) negativeText);
            }
            if (negativeText instanceof Integer && (Integer) negativeText != 0) {
                builder.negativeText((Integer) negativeText);
            }
        }

        if (neutralText != null) {
            if (neutralText instanceof CharSequence) {
                builder.neutralText((CharSequence) neutralText);
            }
            if (neutralText instanceof Integer && (Integer) neutralText != 0) {
                builder.neutralText((Integer) neutralText);
            }
        }

        return builder;
    }

    public static MaterialDialog showMessageDialog(final Context context, @NonNull Object content, @NonNull Object positiveText, final View.OnClickListener callback) {
        // Same as the five-argument showConfirmDialog with no title: content, one caller label on
        // the positive button, and the fixed cancel label on the negative one.
        return showConfirmDialog(context, null, content, positiveText, callback);
    }

    public static MaterialDialog showConfirmDialog(final Context context, @NonNull Object content, @NonNull Object positiveText, final View.OnClickListener callback) {
        // Forwards to showMessageDialog, which calls the five-argument overload, so both
        // four-argument forms build the same dialog.
        return showMessageDialog(context, content, positiveText, callback);
    }

    public static MaterialDialog showConfirmDialog(final Context context, @NonNull Object title, @NonNull Object content, @NonNull Object positiveText, final View.OnClickListener callback) {
        Builder builder = createThemedBuilder(context);
        // The negative label is fixed to the cancel string, so every confirm dialog has a second
        // button that runs no caller code.
        builder = applyOptions(title, content, positiveText, R.string.cancel, null, builder);
        builder.callback(new ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog materialDialog) {
                super.onPositive(materialDialog);
                // The listener is optional. With null, only super.onPositive() runs.
                if (callback != null) {
                    // The listener receives the dialog's positive button view, not the dialog.
                    callback.onClick(materialDialog.getActionButton(DialogAction.POSITIVE));
                }
            }
        });
        return builder.show();
    }

    // The names some screens call the dialogs above by.

    public static Builder createDialogBuilder(Context context) {
        return createThemedBuilder(context);
    }

    public static MaterialDialog createMessageDialog(final Context context, Object content, Object positiveText, final View.OnClickListener callback) {
        return showMessageDialog(context, content, positiveText, callback);
    }

    public static MaterialDialog showConfirm(final Context context, Object content, Object positiveText, final View.OnClickListener callback) {
        return showMessageDialog(context, content, positiveText, callback);
    }

    public static MaterialDialog showSimpleResDialog(final Context context, Object message) {
        return showSimpleDialog(context, message);
    }

    public static MaterialDialog showIKnownDialog(final Context context, Object title, Object message) {
        return showSimpleDialog(context, title, message);
    }

    public static MaterialDialog showPositiveOnlyDialog(final Context context, Object title, Object content, Object posiMsg, final View.OnClickListener callback) {
        return showPositiveActionDialog(context, title, content, posiMsg, callback);
    }

    public static MaterialDialog showSingleChoiceDialog(final Context context, Object title, @NonNull Object items, @DrawableRes int[] icons, int defaultSelectedItem, ListCallback callback) {
        // Despite the name this is a list dialog: defaultSelectedItem only pre-checks a row, and
        // tapping any row dismisses the dialog before the callback runs.
        return showListDialog(context, title, items, icons, defaultSelectedItem, callback);
    }

    public static MaterialDialog showPrompt(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                            ButtonCallback callback, boolean cancelable) {
        return showActionDialog(context, title, content, posiMsg, negMsg, callback, cancelable);
    }

    public static MaterialDialog showCancelableDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                                      ButtonCallback callback, boolean cancelable, OnCancelListener cancelListener) {
        return showCancelableActionDialog(context, title, content, posiMsg, negMsg, callback, cancelable, cancelListener);
    }

    public static MaterialDialog showButtonDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg, Object neutralMsg,
                                                  ButtonCallback callback, boolean cancelable) {
        // Stacked-button variant that also takes a neutral label.
        return showEndActionDialog(context, title, content, posiMsg, negMsg, neutralMsg, callback, cancelable);
    }

    public static MaterialDialog showTip(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                         ButtonCallback callback, boolean cancelable, OnCancelListener cancelListener, boolean autoDismiss) {
        // Unlike the other action-dialog shortcuts, this passes autoDismiss through, so false
        // keeps the dialog open after a button press.
        return buildActionDialog(context, title, content, posiMsg, negMsg, callback, cancelable, cancelListener, autoDismiss);
    }

    public static MaterialDialog showCheckDialog(final Context context, Object title, Object content, final CheckCallback callback, final int posiMsg, final int negtiveMsg, boolean check) {
        return showCheckboxDialog(context, title, content, callback, posiMsg, negtiveMsg, check);
    }

    public static MaterialDialog showSimpleDialog(final Context context, Object message) {
        return showSimpleDialog(context, null, message);
    }

    public static MaterialDialog showSimpleDialog(final Context context, Object title, Object message) {
        Builder builder = createThemedBuilder(context);
        // The only button is the positive one, labelled with the iKnown string, and no callback is
        // attached.
        builder = applyOptions(title, message, R.string.iKnown, null, null, builder);
        return builder.show();
    }



    public static MaterialDialog createListDialog(final Context context, Object title, @NonNull Object items, @DrawableRes int[] icons, int defaultSelectedItem,  ListCallback callback) {
        // Built with show false, so the returned dialog is not on screen until the caller calls
        // show().
        return buildListDialog(context, title, items, null, icons, defaultSelectedItem, true, callback, false);
    }

    public static MaterialDialog showListDialog(final Context context, Object title, @NonNull Object items, @DrawableRes int[] icons, int defaultSelectedItem, ListCallback callback) {
        return buildListDialog(context, title, items, null, icons, defaultSelectedItem, true, callback, true);
    }

    public static MaterialDialog buildListDialog(final Context context, Object title, @NonNull Object items, CharSequence[] subTitles, @DrawableRes int[] icons, int defaultSelectedItem, boolean cancelable, ListCallback callback, boolean show) {
        // items may be a string-array resource id, a CharSequence[], a String[], or an int[] or
        // Integer[] of string resource ids; any other type is not converted and choices stays
        // null.
        CharSequence[] choices = null;
        if (items instanceof Integer) {
             choices = context.getResources().getTextArray((Integer)items);
        } else if (items instanceof CharSequence[]) {
            choices = (CharSequence[]) items;
        } else if (items instanceof String[]) {
            choices = new CharSequence[((String[]) items).length];
            for (int i = 0; i < ((String[]) items).length; i++) {
                choices[i] = ((String[]) items)[i];
            }
        } else if (items instanceof int[]) {
            choices = new CharSequence[((int[]) items).length];
            for (int i = 0; i < ((int[]) items).length; i++) {
                int choiceValue = ((int[]) items)[i];
                // Each element is read through the application's getString rather than the passed
                // context, so an id of 0 or an unknown id fails the way getString does.
                choices[i] = NeteaseMusicApplication.getInstance().getString(choiceValue);
            }
        } else if (items instanceof Integer[]) {
            choices = new CharSequence[((Integer[]) items).length];
            for (int i = 0; i < ((Integer[]) items).length; i++) {
                int choiceValue = ((Integer[]) items)[i];
                choices[i] = NeteaseMusicApplication.getInstance().getString(choiceValue);
            }
        }

        // defaultSelectedItem goes through the constructor's toggle, so -1 leaves no row checked
        // and rows keep the layout's check-icon visibility.
        ChoiceListAdapter adapter = new ChoiceListAdapter(context, defaultSelectedItem);

        for (int i = 0; i < choices.length; i++) {
            ChoiceItem.ArtistItemBuilder itemBuilder = new ChoiceItem.ArtistItemBuilder(context);
            itemBuilder.setTitle(choices[i]);
            // Icons and subtitles are used only when their array length equals the number of
            // choices; e.g. 3 choices with 2 icons gives no icons at all.
            if (icons != null && icons.length == choices.length) {
                itemBuilder.setIcon(icons[i]);
            }
            if (subTitles != null && subTitles.length == choices.length) {
                itemBuilder.setHint(subTitles[i]);
            }
            ChoiceItem item =  itemBuilder.build();
            adapter.add2(item);
        }

        Builder builder = createThemedBuilder(context);
        // Only the title is set here; content and button labels stay unset.
        builder = applyOptions(title, null, null, null, null, builder);
        // The library closes a pick only in its own items() list, not in a list with an adapter of
        // its own: the pick closes the list here as it would there, then is handed on.
        builder.adapter(adapter, new ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // The dialog is dismissed before the caller's callback runs, and the adapter's
                // select() is never called, so the pre-checked row does not move. callback is used
                // without a null check, so it must be non-null.
                dialog.dismiss();
                callback.onSelection(dialog, itemView, which, text);
            }
        });
        MaterialDialog dialog = null;
        builder.cancelable(cancelable);
        // show picks show(), otherwise build(). createListDialog and showListDialog differ only in this
        // flag.
        if (show) {
            dialog = builder.show();
        } else {
            dialog = builder.build();
        }

        return dialog;
    }

    public static MaterialDialog showSimpleActionDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                                         ButtonCallback callback) {
        // Cancelable, no cancel listener, and buttons close the dialog after their callback.
        return showCancelableActionDialog(context, title, content, posiMsg, negMsg, callback, true, null);
    }

    public static MaterialDialog showEndActionDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg, Object neutralMsg,
                                                        ButtonCallback callback, boolean cancelable) {
        // Buttons are always stacked and aligned to the end, even when they would fit in one row;
        // callback is passed to the builder whether or not it is null.
        Builder builder = createThemedBuilder(context);
        builder = applyOptions(title, content, posiMsg, negMsg, neutralMsg, builder);
        builder.btnStackedGravity(GravityEnum.END);
        builder.cancelable(cancelable);
        builder.callback(callback);
        builder.forceStacking(true);
        return builder.show();
    }

    public static MaterialDialog showPositiveActionDialog(final Context context, Object title, Object content, Object posiMsg, final View.OnClickListener callback) {
        // Only a positive label is given, so the dialog has one button. The listener is optional
        // and receives the positive button view; the dialog is cancelable and auto-dismisses.
        return buildActionDialog(context, title, content, posiMsg, null, new ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog materialDialog) {
                super.onPositive(materialDialog);
                if (callback != null) {
                    callback.onClick(materialDialog.getActionButton(DialogAction.POSITIVE));
                }
            }
        }, true, null, true);
    }

    public static MaterialDialog showActionDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                                   ButtonCallback callback, boolean cancelable) {
        // Same as showCancelableActionDialog with no cancel listener.
        return showCancelableActionDialog(context, title, content, posiMsg, negMsg, callback, cancelable, null);
    }

    public static MaterialDialog showCancelableActionDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                                   ButtonCallback callback, boolean cancelable, OnCancelListener cancelListener) {
        // Always auto-dismisses, unlike buildActionDialog which lets the caller choose.
        return buildActionDialog(context, title, content, posiMsg, negMsg, callback, cancelable, cancelListener, true);
    }

    public static MaterialDialog buildActionDialog(final Context context, Object title, Object content, Object posiMsg, Object negMsg,
                                                              ButtonCallback callback, boolean cancelable, OnCancelListener cancelListener, boolean autoDismiss) {
        // All action-dialog shortcuts end here. callback and cancelListener are set only when
        // non-null, so the builder's defaults stay otherwise; with autoDismiss false the dialog
        // remains open after a button press until the callback dismisses it.
        Builder builder = createThemedBuilder(context);
        builder = applyOptions(title, content, posiMsg, negMsg, null, builder);
        if (callback != null) {
            builder.callback(callback);
        }
        if (cancelListener != null) {
            builder.cancelListener(cancelListener);
        }
        builder.autoDismiss(autoDismiss);
        builder.cancelable(cancelable);
        return builder.show();
    }

    public static MaterialDialog showInputDialog(final Context context, Object title, Object content, final OnCancelListener cancelListener, OnShowListener showListener) {
        Builder builder = createThemedBuilder(context);
        builder = applyOptions(title, content, null, null, null, builder);
        // progress(true, 0) makes this an indeterminate progress dialog. Without a cancelListener
        // it cannot be cancelled by back or an outside touch, so the caller must dismiss it; with
        // one, cancelability stays at the builder default.
        builder.progress(true, 0).progressIndeterminateStyle(false).showListener(showListener);
        if (cancelListener != null) {
            builder.cancelListener(cancelListener);
        } else {
            builder.cancelable(false);
        }
        return builder.show();
    }

    public static MaterialDialog showDeleteConfirm(final Context context, Object title, Object content, CheckCallback callback) {
        // The delete label makes showCheckboxDialog log its delete events; the box starts
        // unchecked.
        return showCheckboxDialog(context, title, content, callback, R.string.delete, R.string.cancel, false);
    }

    public static MaterialDialog showCheckboxDialog(final Context context, Object title, Object content, final CheckCallback callback, final int posiMsg, final int negtiveMsg, boolean check) {
        Builder builder = createThemedBuilder(context);
        // content is passed as null here because it becomes the checkbox's label below instead of
        // the dialog's body text.
        builder = applyOptions(title, null, posiMsg, negtiveMsg, null, builder);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.checkbox_dialog_layout, null);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.dialogCheckbox);
        if (check) {
            checkBox.setChecked(true);
        }
        if (content != null) {
            if (content instanceof CharSequence) {
                checkBox.setText((CharSequence) content);
            }
            if (content instanceof Integer && (Integer) content != 0) {
                checkBox.setText((Integer) content);
            }
        }
        builder.customView(view, false).callback(new ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog materialDialog) {
                super.onPositive(materialDialog);
                // Events are logged only when the positive label is the delete string, so other
                // checkbox dialogs log nothing; the second event is added only when the box is
                // checked.
                if (posiMsg == R.string.delete) {
                    LogWriter.logEvent("n1513");
                    if (checkBox.isChecked()) {
                        LogWriter.logEvent("n1514");
                    }
                }
                // callback must be non-null. It runs only for the positive button, so pressing the
                // negative button or cancelling reports nothing.
                callback.onChecked(checkBox.isChecked());
            }
        });
        return builder.show();
    }

    private static Builder styleInputBuilder(final Context context, Object title, Object textHint, String posMsg, String negMsg, Object posText, Object negtiveText, int inputType) {
        // Starts a themed builder whose content line shows textHint and whose buttons show posText
        // and negtiveText; the caller adds the input field itself.
        Builder builder = createThemedBuilder(context);
        builder = applyOptions(title, textHint, posText, negtiveText, null, builder);
        // fixed input type flags for the text field
        builder.inputType(8289);
        return builder;
    }

    public static void showColorPickerDialog(final Context context, final int color, final ColorPicker.OnColorChangedListener listener) {
        // The current color is prefilled as decimal alpha,red,green,blue; e.g. opaque red
        // 0xFFFF0000 gives "255,255,0,0".
        ArrayList<Integer> colorsValues = new ArrayList<>();
        colorsValues.add(Color.alpha(color));
        colorsValues.add(Color.red(color));
        colorsValues.add(Color.green(color));
        colorsValues.add(Color.blue(color));
        String text = StringUtils.join(colorsValues, ",");
        // The content line shows the changeColorDialogContent string, which is also the toast
        // shown when the input cannot be parsed.
        Builder builder = styleInputBuilder(context, R.string.changeColorDialogTitile, R.string.changeColorDialogContent, null, text, R.string.submit, R.string.cancel, 40);
        builder.input(null, text, false, new InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence input) {
                try {
                    if (!TextUtils.isEmpty(input)) {
                        String text = input.toString();
                        // Components may be separated by an ASCII or a full-width comma. If both
                        // appear, only the ASCII comma splits, so "255,0，0,0" yields 3 parts and
                        // is ignored without a toast; any count other than 4 does nothing.
                        if (text.contains(",") || text.contains("，")) {
                            String[] colors = TextUtils.split(text, text.contains(",") ? "," : "，");
                            if (colors != null && colors.length == 4) {
                                int alpha = Integer.parseInt(colors[0].trim());
                                int red = Integer.parseInt(colors[1].trim());
                                int green = Integer.parseInt(colors[2].trim());
                                int blue = Integer.parseInt(colors[3].trim());

                                int newColor = Color.argb(alpha, red, green, blue);
                                listener.onColorChanged(newColor);
                            }
                        } else {
                            // Without a comma the text is read as a hex color, with "#" added if
                            // missing, e.g. "ff0000" becomes "#ff0000". Color.parseColor throws on
                            // bad text and Integer.parseInt on a bad component, and the catch
                            // turns either into the toast.
                            listener.onColorChanged(Color.parseColor(text.startsWith("#") ? text : "#" + text));
                        }
                    }
                } catch (Throwable e) {
                    PlaybackDialogs.showToastResId(R.string.changeColorDialogContent);
                }
            }
        });
        builder.cancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        }).callback(new ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {

            }
        });
        builder.show();
    }

    public static void showCreatePlaylistDialog(final Context context, String playlistName, final PlaylistFetchTask.PlaylistCallback callback) {
        // The title slot shows the createPlayListEmptyMsg string, and the field is prefilled with
        // playlistName. onInput validates and starts the task, the keyboard opens shortly after
        // show, and it is hidden again on cancel or the negative button.
        Builder builder = styleInputBuilder(context, R.string.createPlayListEmptyMsg, null, NeteaseMusicApplication.getInstance().getString(R.string.createPlayListDialogTitile), playlistName, R.string.submit, R.string.cancel, 40);
        // The field is capped at 40, and onInput checks the same limit again with
        // NeteaseMusicUtils.getCharLength.
        builder.inputMaxLength(40, NeteaseMusicApplication.getInstance().getThemeManager().getThemedColor(R.color.theme_color_c6_999));
        builder.input(NeteaseMusicApplication.getInstance().getString(R.string.createPlayListDialogTitile), playlistName, false, new InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence input) {
                // When the network check reports blocked, onInput returns with no validation and
                // no task.
                if (PlaybackDialogs.checkNetworkBlocked(context)) {
                    return;
                }
                // The checkbox is found by id at submit time because it is inserted after build();
                // isPrivate stays false when the private option is hidden or the box is absent.
                AppCompatCheckBox checkBox = (AppCompatCheckBox)materialDialog.getView().findViewById(R.id.dialogCheckbox);
                boolean isPrivate = false;
                if (checkBox != null && !NeteaseMusicUtils.shouldHidePrivateOption()) {
                    isPrivate = checkBox.isChecked();
                }
                if (isPrivate) {
                    LogWriter.logEvent("d1182");
                }
                EditText nameEdit = materialDialog.getInputEditText();
                String newPlaylistName = nameEdit.getText().toString().trim();
                // Checks run in order blank, too long, special characters, and only the first
                // failure is toasted; e.g. a name whose getCharLength is 41 and that has special
                // characters gets only the too-long toast.
                if (StringUtils.isBlank(newPlaylistName))
                    PlaybackDialogs.showToastResId(R.string.inputPlayListName);
                else if (NeteaseMusicUtils.getCharLength(newPlaylistName) > 40)
                    PlaybackDialogs.showToastMessage(NeteaseMusicApplication.getInstance().getString(R.string.inputPlayListNameTooLong, 40));
                else if (NeteaseMusicUtils.containsSpecialChar(newPlaylistName)) {
                    PlaybackDialogs.showToastResId(R.string.playlistNameContainsSpecialChar);
                } else {
                    // The name reaching the task is trimmed and passed through sanitizeName.
                    PlaylistFetchTask task = new PlaylistFetchTask(context, callback, isPrivate ? 10 : 0);
                    task.doExecute(NeteaseMusicUtils.sanitizeName(newPlaylistName.trim()));
                }
            }
        });
        builder.cancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Hides the keyboard from the focused view's window; with no focused view nothing
                // is done.
                EditText nameEdit = ((MaterialDialog)dialog).getInputEditText();
                View currentFocus = ((MaterialDialog)dialog).getCurrentFocus();
                if (nameEdit.getContext() != null && currentFocus != null) {
                    InputMethodManager imm = (android.view.inputmethod.InputMethodManager) nameEdit.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }).callback(new ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                // super.onNegative runs first, then the same keyboard hiding as on cancel.
                super.onNegative(materialDialog);
                EditText nameEdit = materialDialog.getInputEditText();
                View currentFocus = materialDialog.getCurrentFocus();
                if (nameEdit.getContext() != null && currentFocus != null) {
                    InputMethodManager imm = (android.view.inputmethod.InputMethodManager) nameEdit.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }).showListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The keyboard is requested 200 ms after the dialog shows, through a Handler bound
                // to the thread running onShow.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (context != null) {
                                    EditText nameEdit = ((MaterialDialog)dialog).getInputEditText();
                                    InputMethodManager imm = (android.view.inputmethod.InputMethodManager) nameEdit.getContext().
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(nameEdit, 0);
                                }
                            }
                }, 200L);
            }
        });
        // The dialog comes from build() and is shown only at the end, so the private checkbox is added
        // to contentContainer before show().
        MaterialDialog dialog = builder.build();
        // Added only when shouldHidePrivateOption is false, the same test onInput applies, so
        // while the option is hidden every playlist is created with isPrivate false.
        if (!NeteaseMusicUtils.shouldHidePrivateOption()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.checkbox_dialog_layout, null);
            v.setPadding(0, NeteaseMusicUtils.dpToPx(5.0F), 0, 0);
            CustomThemeCheckBox isPrivate = (CustomThemeCheckBox) v.findViewById(R.id.dialogCheckbox);
            isPrivate.setText(R.string.settingToPrivatePlaylist);
            LinearLayout container = (LinearLayout) dialog.getView().findViewById(R.id.contentContainer);
            container.addView(v);
        }
        dialog.show();
    }

    public static void showCacheLimitDialog(final Context context, long currentCacheLimitMb, final long thisDeviceCacheLimitMb, ButtonCallback callback) {
        // Title customCacheLimits with OK and Cancel buttons. OK is enabled only while the typed
        // value lies between AppConstants.MIN_CACHE_LIMIT and thisDeviceCacheLimitMb, inclusive.
        final Builder builder = applyOptions(R.string.customCacheLimits, null, R.string.ok, R.string.cancel, null, createThemedBuilder(context));

        boolean isNightMode = NeteaseMusicUtils.isNightMode();

        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.clear_cache_dialog_input, null);
        final EditText input = (EditText)customView.findViewById(R.id.inputNum);
        final CustomThemeTextView note = (CustomThemeTextView)customView.findViewById(R.id.inputPrompt);
        builder.customView(customView, false);
        // Prefilled with the current limit and the cursor put at the end; the watcher is attached
        // only after show(), so this value is not checked until the text changes.
        input.setText(String.valueOf(currentCacheLimitMb));
        input.setSelection(input.getText().length());
        input.setTextColor(context.getResources().getColor(isNightMode ? R.color.nightY3 : R.color.normalC4));

        if (callback != null) {
            builder.callback(callback);
        }
        // show() is called here to obtain the positive MDButton, which the watcher below enables
        // and disables.
        final MDButton okBtn = builder.showListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            InputMethodManager imm = (android.view.inputmethod.InputMethodManager) input.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(input, 0);
                        }
                    }
                }, 200L);
            }
        }).show().getActionButton(DialogAction.POSITIVE);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String number = s.toString();
                long newLimit = 0L;
                try {
                    // Empty text counts as 0, and text Long cannot parse, e.g. a value past
                    // Long.MAX_VALUE, counts as -1.
                    newLimit = s.length() == 0 ? 0L : Long.parseLong(number);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    newLimit = -1L;
                }
                // A value of -1 gets the too-big prompt, since the parse-failure test runs before
                // the lower-bound test; any value out of range disables OK and colors the note
                // with normalC1.
                if (newLimit > thisDeviceCacheLimitMb || newLimit < AppConstants.MIN_CACHE_LIMIT) {
                    if (newLimit > thisDeviceCacheLimitMb || newLimit == -1L) {
                        note.setText(R.string.tooBigErrorPrompt);
                    } else if (newLimit >= 0L && newLimit < AppConstants.MIN_CACHE_LIMIT) {
                        note.setText(R.string.tooLittleErrorPrompt);
                    }
                    note.setTextColorOriginal(context.getResources().getColor(R.color.normalC1));
                    okBtn.setEnabled(false);
                } else {
                    note.setText(R.string.customLimitPrompt);
                    note.setTextColorOriginal(context.getResources().getColor(R.color.normalC6));
                    okBtn.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Leading zeros are stripped by setting the text again, which fires the watcher
                // once more with the new value; e.g. "007" becomes "7", and "0" becomes empty.
                if (s.length() > 0 && s.charAt(0) == '0') {
                    input.setText(s.toString().replaceAll("^(0+)", ""));
                }
                // With empty text the hint shows the customLimitHint string at 10 dip.
                if (s.length() == 0) {
                    SpannableString ss = new SpannableString(context.getResources().getString(R.string.customLimitHint));
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(10, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    input.setHint(ss);
                }
            }
        });
    }

}
