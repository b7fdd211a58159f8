/*
 * Draws a floating desktop lyric overlay: a singleton LinearLayout placed in a system window
 * through FloatLyricManager, with two FloatLyricView lines and playback, color, text-size, lock
 * and close controls. Lyric updates arrive through updateKaraokLines, updateLyricLine and
 * updateLyricLines and are posted to the handler, so the line views change on the handler's
 * thread, while setLrcState switches the shared FloatLyricView drawing mode or message.
 * dispatchTouchEvent intercepts touches to drag the window vertically, and delayed tasks hide the
 * controls five seconds after interaction. getWindowLayoutParams must run before dragging or
 * locking, since those edit the params it creates; the y offset and lock state persist in
 * AppPreferences, and destroy releases shared view state and clears the singleton.
 */
package com.netease.cloudmusic.module.floatlyric;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.LoadingActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.CommonLyricLine;
import com.netease.cloudmusic.meta.KaraokLine;
import com.netease.cloudmusic.module.floatlyric.FloatLyricView.LyricDrawType;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.ui.drawable.PaletteDrawable;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;
import com.netease.mam.agent.android.instrumentation.HttpInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FloatLyricWindow extends LinearLayout implements View.OnClickListener {
    private Context context;
    private WindowManager windowManager;
    private static String LOG_TAG = "--------桌面歌词UI交互------->>>>: ";
    /**
     * The single shared window. getInstance creates it and destroy clears it, so the next
     * getInstance builds a new one.
     */
    private static FloatLyricWindow instance;
    /**
     * Height in pixels of the top band of the window from which a vertical drag may start; a touch
     * whose downY is at or beyond this value never moves the window.
     */
    private static final float lyricHeight = NeteaseMusicApplication.getInstance().getResources().getDimension(R.dimen.floatLyricHeight);
    /**
     * Minimum vertical finger travel, 10 dp converted to pixels, before a move counts as a drag;
     * smaller jitter reaches the child views as a normal tap.
     */
    private static final float moveThreshold = NeteaseMusicUtils.dpToPx(10.0F);
    private Handler handler = new Handler();
    private FloatLyricManager lyricManager;
    /**
     * Cached status bar height in pixels; 0 means not yet read, so a failed lookup is retried on
     * the next call.
     */
    private int statusBarHeight;
    private boolean isDragging = false;
    /**
     * downRawY and currentY are screen coordinates minus the status bar height, the same space as
     * layoutParams.y; downY is relative to this view.
     */
    private float downRawY = 0;
    private float downY;
    private float currentY;
    /**
     * Which line view receives the next single karaoke line; it flips after each single-line
     * update, so consecutive lines alternate between firstLine and secondLine.
     */
    private boolean firstLineActive = true;

    private ImageView closeButton, logoView, prevButton, toggleButton, nextButton, settingButton;
    private LinearLayout controller, palette, settingContainer;
    private RelativeLayout area;
    private View container, mask;
    private ImageView textLargerButton, textSmallerButton;
    private ImageView redColor, blueColor, greenColor, orangeColor, purpleColor;
    private View lockContainer;
    private FloatLyricView firstLine, secondLine;

    private WindowManager.LayoutParams layoutParams;

    /**
     * setLrcState attaches this only to the Lyric_Error message, so tapping the error asks the
     * manager to load the lyric again.
     */
    private View.OnClickListener errorRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lyricManager.refreshLyric();
        }
    };
    /**
     * initViews registers this on both line views as their draw-end callback.
     */
    private FloatLyricManager.LyricStateListener drawEndListener = new FloatLyricManager.LyricStateListener() {
        @Override
        public void onLyricUpdate() {
        }
    };

    /**
     * Copied from the container's layout params on every getWindowLayoutParams call, although they
     * reach layoutParams only when it is first built.
     */
    private int windowWidth;
    private int windowHeight;


    /**
     * Private, so instances come only from getInstance; FloatLyricView's shared state is
     * initialized before initViews registers the two line views with it.
     */
    private FloatLyricWindow(Context context, FloatLyricManager lyricManager) {
        super(context);
        this.context = context;
        this.lyricManager = lyricManager;
        this.windowManager = lyricManager.getWindowManager();
        FloatLyricView.initialize();
        initViews();
    }

    /**
     * Synchronized, so concurrent first calls create one window; once it exists, any context and
     * manager passed later are ignored and the existing window is returned.
     */
    public static synchronized FloatLyricWindow getInstance(Context context, FloatLyricManager lyricManager) {
        if (instance == null) {
            instance = new FloatLyricWindow(context, lyricManager);
        }
        return instance;
    }

    /**
     * Builds the overlay's window params once and returns the same object afterwards;
     * dispatchTouchEvent, lock and unlock then edit it in place and hand it back to the manager.
     * The window is not focusable and not touch-modal, so key input and touches outside it go to
     * the windows behind. Its size comes from the container's layout params, and x starts at the
     * screen width. y is the saved offset, or half the screen height when none is stored; for
     * example, on a 1920-pixel-high screen with no saved value, y is 960.
     */
    public WindowManager.LayoutParams getWindowLayoutParams() {
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        windowWidth = containerParams.width;
        windowHeight = containerParams.height;
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            // TYPE_TOAST is used only when DeviceUtils asks for it and the platform is below
            // N_MR1; otherwise the type is TYPE_PHONE.
            if (DeviceUtils.useToastWindowType() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            layoutParams.width = windowWidth;
            layoutParams.height = windowHeight;
            layoutParams.x = screenWidth;
            int y = getYPosition();
            NeteaseMusicUtils.log(LOG_TAG, (Object) ("int y :" + y));
            layoutParams.y = y == -1 ? screenHeight / 2 : y;
        }
        return layoutParams;
    }

    /**
     * Returns -1 when no offset has been saved; getWindowLayoutParams maps that to the middle of
     * the screen.
     */
    private int getYPosition() {
        return AppPreferences.getPreferences().getInt("floatLyricPositionY", -1);
    }

    /**
     * Stores -1 when the params were never built, so the next window falls back to the centered
     * position.
     */
    private void saveYPosition() {
        int y = layoutParams != null
                ? layoutParams.y
                : -1;
        NeteaseMusicUtils.log(LOG_TAG, (Object) ("destory y:" + y));
        AppPreferences.getPreferences().edit().putInt("floatLyricPositionY", y).apply();
    }


    /**
     * Intercepts touches before the children see them, so the window can be dragged up or down.
     * Requires layoutParams to exist, since a drag writes to it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (handler == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                downY = event.getY();
                downRawY = event.getRawY() - getStatusBarHeight();
                // Cancelling both hide tasks on touch-down keeps the controls on screen while the
                // finger is down.
                handler.removeCallbacks(hideControlsTask);
                handler.removeCallbacks(hideSettingsTask);
                break;
            case MotionEvent.ACTION_UP:
                // Each finger lift restarts the five-second countdown, after which hideAll hides
                // everything and saves the y offset.
                handler.postDelayed(hideSettingsTask, 5000);
                // Consuming the lift after a drag stops the children from treating the drag as a
                // tap.
                if (isDragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                currentY = event.getRawY() - getStatusBarHeight();
                // The new y keeps the finger at the same offset inside the window. With a raw y of
                // 500, a status bar of 60 and a downY of 30, currentY is 440 and the window top
                // moves to 410.
                if (Math.abs(downRawY - currentY) > moveThreshold) {
                    if (downY < lyricHeight) {
                        layoutParams.y = (int) (currentY - downY);
                        lyricManager.updateLayoutParams(layoutParams);
                        isDragging = true;
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Posts the karaoke update to the handler, so the line views change on the thread the handler
     * was created on. Two lines are split over both views in an order set by firstLineActive; with
     * the flag false, firstLine gets the second entry and secondLine the first. A single line goes
     * to the active view and flips the flag, so lines A and then B land on firstLine and then
     * secondLine. Null or empty lists, and lists of three or more, change nothing.
     */
    public void updateKaraokLines(final ArrayList<KaraokLine> lines) {
        if (lines != null && lines.size() != 0) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // destroy nulls the views, so runnables still queued afterwards return
                        // without drawing.
                        if (firstLine != null && secondLine != null) {
                            if (lines.size() == 2) {
                                firstLine.setKaraokLine(firstLineActive ? lines.get(0) : lines.get(1));
                                secondLine.setKaraokLine(firstLineActive ? lines.get(1) : lines.get(0));
                            } else if (lines.size() == 1) {
                                if (firstLineActive) {
                                    firstLine.setKaraokLine(lines.get(0));
                                } else {
                                    secondLine.setKaraokLine(lines.get(0));
                                }
                                firstLineActive = !firstLineActive;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the original text on the first view. When the line carries a non-blank translation,
     * the second view shows it with the same start and end times; otherwise the second view is
     * left as it was. A null line changes nothing.
     */
    public void updateLyricLine(final CommonLyricLine line) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (line != null) {
                        if (firstLine == null || secondLine == null) {
                            return;
                        }
                        if (line != null) {
                            firstLine.setNormalLine(line);
                            if (StringUtils.isNotBlank(line.getTranslateContent())) {
                                secondLine.setTranslatedLine(new CommonLyricLine(line.getTranslateContent(),
                                        line.getStartTime(), line.getEndTime()));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the first two entries of the list on the two views, skipping null entries; the list is
     * expected to hold at least two elements.
     */
    public void updateLyricLines(final ArrayList<CommonLyricLine> lines) {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (lines != null) {
                        if (firstLine == null || secondLine == null) {
                            return;
                        }
                        if (lines.get(0) != null) {
                            firstLine.setNormalLine(lines.get(0));
                        }
                        if (lines.get(1) != null) {
                            secondLine.setNormalLine(lines.get(1));
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the platform's internal status_bar_height dimension through reflection and converts it
     * to pixels. Any failure is printed and leaves the cache at 0, so dragging uses uncorrected
     * coordinates until a later call succeeds.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> dimenClass = HttpInstrumentation.forName("com.android.internal.R$dimen");
                Object dimenInstance = dimenClass.newInstance();
                Field field = dimenClass.getField("status_bar_height");
                int resourceId = (Integer) field.get(dimenInstance);
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * Maps a lyric state onto FloatLyricView's shared state. The three lyric modes only switch the
     * draw type, and the message states also show the song name with the state's text. Pause and
     * resume change the playing flag, and Gone_Lyric hides the lyric.
     */
    public void setLrcState(LyricDrawType drawType) {
        NeteaseMusicUtils.log(LOG_TAG, (Object) drawType.toString());
        switch (drawType) {
            case Karaok_Lyric:
            case Normal_Lyric:
            case Normal_Lyric_With_Translation:
                FloatLyricView.setDrawerType(drawType);
                break;
            case Lyric_Unknow:
            case Lyric_Loading:
            case DJ:
            case Normal_Unscoll_Lyric:
            case Local_Miss:
            case Not_Collected:
            case No_Lyrics:
            case Lyric_Error: {
                FloatLyricView.setDrawerType(drawType);
                ArrayList<String> msg = new ArrayList<String>(2);
                // Loading a new lyric resets the alternation flag and the shared lines, so the
                // next karaoke lines start on the first view.
                if (drawType == LyricDrawType.Lyric_Loading) {
                    resetFirstLineFlag();
                    FloatLyricView.resetLines();
                }
                msg.add(lyricManager.getMusicName());
                msg.add(NeteaseMusicApplication.getInstance().getString(drawType.getTextResId()));
                // Only the error message is clickable; tapping it retries through
                // errorRetryListener.
                FloatLyricView.showMessage(drawType, msg,
                        drawType == LyricDrawType.Lyric_Error ? errorRetryListener : null);
            }
            break;
            case Lyric_Pause:
                FloatLyricView.setPlaying(false);
                break;
            case Lyric_Resume:
                FloatLyricView.setPlaying(true);
                break;
            case Gone_Lyric:
                FloatLyricView.hideLyric();
                break;
            default:
                break;
        }
    }

    private void resetFirstLineFlag() {
        firstLineActive = true;
    }

    /**
     * Walks the palette's children and marks only the given toggle as checked; other ImageViews
     * holding a PaletteDrawable are unchecked and anything else is skipped. The checked entry's
     * color is applied to the registered lyric views and an event is logged, including when
     * initViews calls this at startup.
     */
    private void setColorChecked(ImageView colorToggle) {
        for (int i = 0; i < palette.getChildCount(); i++) {
            View child = palette.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable childDrawable = ((ImageView) child).getDrawable();
                if (childDrawable instanceof PaletteDrawable) {
                    boolean checked = child == colorToggle;
                    PaletteDrawable drawable = (PaletteDrawable) ((ImageView) child).getDrawable();
                    drawable.setChecked(checked);
                    if (checked) {
                        LogWriter.logEvent("o1163");
                        FloatLyricView.setLyricColor(drawable.getColor());
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout into this view, finds the controls, paints the palette, restores the
     * saved color and wires each listed control to onClick. toggleButton must be found before
     * updatePlayToggle runs, since that call sets its image.
     */
    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.float_lyric, this);
        container = findViewById(R.id.floatLyricContainer);
        mask = findViewById(R.id.floatLyricMask);

        closeButton = (ImageView) container.findViewById(R.id.floatLyricCloseBtn);

        logoView = (ImageView) container.findViewById(R.id.floatLyricControllerLogo);
        prevButton = (ImageView) container.findViewById(R.id.floatLyricControllerPre);
        toggleButton = (ImageView) container.findViewById(R.id.floatLyricControllerToggle);
        updatePlayToggle(lyricManager.canShowLyric());
        nextButton = (ImageView) container.findViewById(R.id.floatLyricControllerNext);
        settingButton = (ImageView) container.findViewById(R.id.floatLyricControllerSetting);
        settingButton.setSelected(false);
        controller = (LinearLayout) container.findViewById(R.id.floatLyricController);
        area = (RelativeLayout) container.findViewById(R.id.floatLyricArea);
        palette = (LinearLayout) container.findViewById(R.id.floatLyricPalette);
        settingContainer = (LinearLayout) container.findViewById(R.id.floatLyricSettingContainer);
        redColor = (ImageView) container.findViewById(R.id.floatLyricColorRed);
        blueColor = (ImageView) container.findViewById(R.id.floatLyricColorBlue);
        greenColor = (ImageView) container.findViewById(R.id.floatLyricColorGreen);
        orangeColor = (ImageView) container.findViewById(R.id.floatLyricColorOrange);
        purpleColor = (ImageView) container.findViewById(R.id.floatLyricColorPurple);

        redColor.setImageDrawable(PaletteDrawable.create(redColor, 0xFFFF3937));
        blueColor.setImageDrawable(PaletteDrawable.create(blueColor, 0xFF3EC6F1));
        greenColor.setImageDrawable(PaletteDrawable.create(greenColor, 0xFF44E497));
        orangeColor.setImageDrawable(PaletteDrawable.create(orangeColor, 0xFFF6B532));
        purpleColor.setImageDrawable(PaletteDrawable.create(purpleColor, 0xFFA851F0));

        // Each tag holds the same ARGB value given to that button's PaletteDrawable.
        redColor.setTag(0xFFFF3937);
        blueColor.setTag(0xFF3EC6F1);
        greenColor.setTag(0xFF44E497);
        orangeColor.setTag(0xFFF6B532);
        purpleColor.setTag(0xFFA851F0);

        // A saved value that matches none of the five colors, or no saved value at all, falls back
        // to the color also used by blueColor.
        int color = AppPreferences.getPreferences().getInt("newFloatLyricColor", 0xFF3EC6F1);
        switch (color) {
            case 0xFFFF3937:
                setColorChecked(redColor);
                break;
            case 0xFF3EC6F1:
                setColorChecked(blueColor);
                break;
            case 0xFF44E497:
                setColorChecked(greenColor);
                break;
            case 0xFFF6B532:
                setColorChecked(orangeColor);
                break;
            case 0xFFA851F0:
                setColorChecked(purpleColor);
                break;
            default:
                setColorChecked(blueColor);
        }

        textLargerButton = (ImageView) container.findViewById(R.id.floatLyricTextLarger);
        textSmallerButton = (ImageView) container.findViewById(R.id.floatLyricTextSmaller);
        lockContainer = container.findViewById(R.id.floatLyricControllerLockContainer);
        firstLine = (FloatLyricView) container.findViewById(R.id.firstFloatLyricLine);
        secondLine = (FloatLyricView) container.findViewById(R.id.secondFloatLyricLine);


        firstLine.setOnKaraokLineDrawEndListener(drawEndListener);
        secondLine.setOnKaraokLineDrawEndListener(drawEndListener);
        // Registration lets FloatLyricView's static methods for color, text size, messages and
        // playing state reach both lines; release in destroy undoes this shared state.
        FloatLyricView.register(firstLine);
        FloatLyricView.register(secondLine);

        closeButton.setOnClickListener(this);
        logoView.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        redColor.setOnClickListener(this);
        blueColor.setOnClickListener(this);
        greenColor.setOnClickListener(this);
        orangeColor.setOnClickListener(this);
        purpleColor.setOnClickListener(this);
        textLargerButton.setOnClickListener(this);
        textSmallerButton.setOnClickListener(this);
        lockContainer.setOnClickListener(this);
        area.setOnClickListener(this);
    }

    /**
     * Sets the toggle image only for the listed status codes; all other codes leave it unchanged.
     */
    public void onPlayStatusChanged(int status) {
        switch (status) {
            case 1:
            case 8:
            case 12:
            case 51:
                updatePlayToggle(true);
                break;
            case 6:
            case 100:
                updatePlayToggle(false);
                break;
            default:
                break;
        }
    }

    /**
     * The pause image appears only when playback is on and the manager reports that lyrics can be
     * shown; otherwise the play image is used.
     */
    public void updatePlayToggle(boolean playing) {
        toggleButton
                .setImageResource(playing && lyricManager.canShowLyric() ? R.drawable.desklrc_btn_pause : R.drawable.desklrc_btn_play);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.floatLyricControllerLogo: {
                LogWriter.logEvent("o1161");
                openMainActivity();
            }
            break;
            case R.id.floatLyricCloseBtn:
                LogWriter.logEvent("o1165");
                // Closing stops the float lyric in the play service and tears down the manager by
                // passing true to its destroy.
                PlayService.closeFloatLyric();
                FloatLyricManager.destroy(true);
                break;
            case R.id.floatLyricControllerLockContainer:
                LogWriter.logEvent("o1162");
                lock();
                break;
            case R.id.floatLyricControllerPre:
                // Previous is ignored while the play service forbids it; previous, toggle and next
                // all log the same event code.
                if (!PlayService.isPrevForbidden()) {
                    LogWriter.logEvent("g164");
                    PlayService.playPrev();
                }
                break;
            case R.id.floatLyricControllerToggle:
                LogWriter.logEvent("g164");
                PlayService.togglePlay();
                break;
            case R.id.floatLyricControllerNext:
                LogWriter.logEvent("g164");
                PlayService.playNextStatic();
                break;
            case R.id.floatLyricControllerSetting:
                toggleSettings();
                break;
            case R.id.floatLyricColorRed:
            case R.id.floatLyricColorBlue:
            case R.id.floatLyricColorGreen:
            case R.id.floatLyricColorOrange:
            case R.id.floatLyricColorPurple:
                // The five color buttons share one handler because setColorChecked identifies the
                // choice by the clicked view.
                setColorChecked((ImageView) v);
                break;
            case R.id.floatLyricTextLarger:
                LogWriter.logEvent("o1164");
                FloatLyricView.increaseTextSize();
                break;
            case R.id.floatLyricTextSmaller:
                LogWriter.logEvent("o1164");
                FloatLyricView.decreaseTextSize();
                break;
            // Tapping the lyric area shows or hides the controls.
            case R.id.floatLyricArea:
                toggleControllers();
                break;
            default:
                break;
        }
    }

    /**
     * Launches the app's entry activity as a launcher would; Android requires
     * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(context, LoadingActivity.class);
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(mainIntent);
    }

    /**
     * Re-applies the lock if the saved flag says the window was locked; does nothing when no
     * notification service is available.
     */
    public void restoreLockState() {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (AppPreferences.getPreferences().getBoolean("floatLyricLock", false)) {
            lock();
        }
    }

    /**
     * Posts an ongoing lock notification with id 8; tapping it sends the UNLOCKLOATLYRIC action to
     * PlayService through a one-shot PendingIntent. It then hides the controls and adds
     * FLAG_NOT_TOUCHABLE, so touches pass through the window to whatever lies behind it. The saved
     * lock flag lets restoreLockState repeat this later. Requires layoutParams from
     * getWindowLayoutParams; without a notification service nothing changes.
     */
    public void lock() {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        Intent intent = new Intent(NeteaseMusicApplication.getInstance(), PlayService.class);
        intent.setAction("com.netease.cloudmusic.UNLOCKLOATLYRIC");

        PendingIntent pi = PendingIntent.getService(NeteaseMusicApplication.getInstance(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentTitle(NeteaseMusicApplication.getInstance().getString(R.string.floatLyricLocked))
                .setContentText(NeteaseMusicApplication.getInstance().getString(R.string.floatLyricClickUnLocked))
                .setLargeIcon(((BitmapDrawable) NeteaseMusicApplication.getInstance().getResources().getDrawable(R.drawable.note_icn_logo))
                        .getBitmap()).setSmallIcon(R.drawable.stat_lock)
                .setTicker(NeteaseMusicApplication.getInstance().getString(R.string.floatLyricPullUnLocked)).setContentIntent(pi).setAutoCancel(true).setShowWhen(false)
                .setOngoing(true);

        notificationManager.notify(8, mBuilder.build());

        hideControls();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lyricManager.updateLayoutParams(layoutParams);
        PlaybackDialogs.showToastRes(context, R.string.floatLyricLocked);
        AppPreferences.getPreferences().edit().putBoolean("floatLyricLock", true).apply();
    }

    /**
     * Reverses lock: it removes the notification, drops FLAG_NOT_TOUCHABLE so the window takes
     * touches again, and saves the unlocked flag.
     */
    public void unlock() {
        cancelLockNotification();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lyricManager.updateLayoutParams(layoutParams);
        PlaybackDialogs.showToastRes(context, R.string.floatLyricUnLocked);
        AppPreferences.getPreferences().edit().putBoolean("floatLyricLock", false).apply();
    }

    /**
     * Uses the same id 8 as lock, so only the lock notification is removed.
     */
    public void cancelLockNotification() {
        NotificationManager notificationManager = (NotificationManager)
                NeteaseMusicApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(8);
    }

    public void resumeLock() {
        restoreLockState();
    }

    /**
     * Deselects the setting button in both cases. Hiding cancels both pending hide tasks; showing
     * schedules the controls to hide after five seconds.
     */
    private void toggleControllers() {
        settingButton.setSelected(false);
        if (controller.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideControlsTask);
            handler.removeCallbacks(hideSettingsTask);
            hideControls();
        } else {
            showControls();
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Unlike hideControlsTask, this also saves the window's y offset through hideAll.
     */
    private Runnable hideSettingsTask = new Runnable() {
        @Override
        public void run() {
            hideAll();
        }
    };

    /**
     * Opening the palette schedules hideAll in five seconds; closing it cancels both pending hide
     * tasks.
     */
    private void toggleSettings() {
        if (palette.getVisibility() == View.VISIBLE) {
            settingButton.setSelected(false);
            palette.setVisibility(View.GONE);
            handler.removeCallbacks(hideControlsTask);
            handler.removeCallbacks(hideSettingsTask);
        } else {
            settingButton.setSelected(true);
            palette.setVisibility(View.VISIBLE);
            handler.postDelayed(hideSettingsTask, 5000);
        }
    }

    /**
     * The close button and logo become INVISIBLE and keep their space, while the other controls
     * become GONE.
     */
    private void hideControls() {
        closeButton.setVisibility(View.INVISIBLE);
        logoView.setVisibility(View.INVISIBLE);
        mask.setVisibility(View.GONE);
        controller.setVisibility(View.GONE);
        palette.setVisibility(View.GONE);
        settingContainer.setVisibility(View.GONE);
    }

    /**
     * The palette stays hidden here; only toggleSettings opens it.
     */
    private void showControls() {
        settingContainer.setVisibility(View.VISIBLE);
        mask.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        controller.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a round of interaction: hides everything and saves the current y offset, so the next
     * window opens where this one was.
     */
    private void hideAll() {
        hideControls();
        settingButton.setSelected(false);
        palette.setVisibility(View.GONE);
        saveYPosition();
    }

    /**
     * Releases FloatLyricView's shared state, removes the lock notification and saves the y
     * offset. It then clears the line views and the singleton, so queued updates do nothing and
     * getInstance builds a new window next time.
     */
    public void destroy() {
        NeteaseMusicUtils.log(LOG_TAG, (Object) "destroy 5");
        FloatLyricView.release();
        cancelLockNotification();
        saveYPosition();
        firstLine = null;
        secondLine = null;
        instance = null;
    }

}
