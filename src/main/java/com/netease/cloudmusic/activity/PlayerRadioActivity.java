/*
 * Drives the full-screen personal radio player page: one song at a time, with a cross-fading album
 * cover, like, trash and comment buttons, and a lyric panel. Player events come in through
 * handleBaseMessage, handleMessageFlag and the comment-count callbacks, and update musicInfo and
 * the views. Cover bitmaps are fetched and then passed through imageHandler, so they are applied
 * on its queue. The two children of albumSwitcher take turns as the visible and the hidden cover.
 * The hidden one can be filled ahead of time from coverUrls[2], so a later loadAlbumCover for the
 * same key only swaps the two views. initViews must run before onDestroy, the comment methods and
 * the image paths, because it assigns the views and imageHandler that they use.
 */
package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.callback.LoginRequiredClickListener;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.TrashMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.task.ResourceStatusTask;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.BottomSheetDialog.BottomSheetMenuFactory;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicActionDialog;
import com.netease.cloudmusic.ui.BottomSheetDialog.MusicInfoBottomSheet;
import com.netease.cloudmusic.ui.FeatureDialog;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.ProgressSeekBar;
import com.netease.cloudmusic.ui.RadioAlbumView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.File;
import java.io.Serializable;

public class PlayerRadioActivity extends LyricPlayerActivity {
    /**
     * Message codes handled by imageHandler. They are separate from the numeric codes that
     * handleBaseMessage receives from the base class.
     */
    private static final int NEW_COVER_MSG = 1;
    private static final int COVER_CACHED_MSG = 2;
    private static final int CACHE_COVER_MSG = 3;
    private ImageSwitcher albumSwitcher;
    private Bitmap placeholderBitmap;
    private TextView musicNameView;
    private TextView artistNameView;
    private ImageView trashButton;
    private TextView commentCountView;
    private ImageView commentButton;
    /**
     * Has no messages or callbacks of its own here; onDestroy only clears it.
     */
    private Handler messageHandler = new Handler();
    /**
     * Created in initViews on the thread that runs it. It receives NEW_COVER_MSG (apply a fetched
     * cover), CACHE_COVER_MSG (start a prefetch) and COVER_CACHED_MSG (store a prefetched bitmap
     * in the hidden cover).
     */
    private Handler imageHandler;
    /**
     * Holds the first-visit radio guide dialog; case 130 of handleBaseMessage checks it so the
     * network prompt is not shown on top of the guide.
     */
    private FeatureDialog loadingDialog2;
    /**
     * Size passed to createBitmapStateDrawable for the like, trash and comment icons.
     */
    private int iconSize = 76;
    /**
     * Horizontal padding of each cover view; set in initViews before the switcher factory builds
     * its views.
     */
    private int albumPadding;
    private AnimationSet inAnimation;
    private AnimationSet outAnimation;

    /**
     * Id of the song whose cover was last applied, or 0 before any. NEW_COVER_MSG compares it with
     * musicInfo to choose between swapping covers with animation and replacing the visible one in
     * place.
     */
    private long currentMusicId;

    @Override
    public void exitPage() {
        // A TrashMusicFragment opened by a long press on trash sits on the back stack, so it is
        // closed before the page itself.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // If the prompt is skipped, finish() has already run with no transition, and the next
            // line then sets the slide-out animation for this exit.
            exitWithShortcutPrompt();
            overridePendingTransition(R.anim.player_slide_in_left, R.anim.player_slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Same order as exitPage: pop an open fragment first, otherwise leave through the shortcut
        // prompt.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            exitWithShortcutPrompt();
            overridePendingTransition(R.anim.player_slide_in_left, R.anim.player_slide_out_right);
        }
    }

    /**
     * Left empty so that title updates from the base class do not show over the radio layout;
     * onCreate clears the bar through super.setTitle.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    protected void setSubtitle2(String subtitle) {
    }

    /**
     * Builds a broadcast for the launcher's INSTALL_SHORTCUT action. The shortcut opens
     * RedirectActivity with a radio URI. The current time in the query makes each generated URI
     * different, and the "duplicate" extra set to false asks the launcher not to add a second
     * copy.
     */
    public static Intent createRadioShortcutIntent(Context context) {
        Intent shortcutLauncher = new Intent(context, RedirectActivity.class);
        shortcutLauncher.setData(Uri.parse(AppConstants.URI_SCHEME + "://radio?" + System.currentTimeMillis()));
        Intent createShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        createShortcut.putExtra("duplicate", false);
        createShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutLauncher);
        createShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.headerTitleRadio));
        createShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.radio_widget_icn));
        return createShortcut;
    }

    private void exitWithShortcutPrompt() {
        // The flag is written before the dialog appears, so the prompt is offered at most once,
        // even if the user cancels it or leaves the dialog.
        SharedPreferences preferences = AppPreferences.getPreferences();
        if (!preferences.getBoolean("createdRadioShortcut", false)) {
            preferences.edit().putBoolean("createdRadioShortcut", true).commit();
            DialogHelper.showActionDialog(this, R.string.whetherCreateRadioShortcutTitle,
                    R.string.whetherCreateRadioShortcutContent, R.string.doCreate, R.string.cancel,
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Both buttons end with finish(); the shortcut broadcast is sent only
                            // on the positive one.
                            sendBroadcast(createRadioShortcutIntent(PlayerRadioActivity.this));
                            finish();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            finish();
                        }
                    }, true);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the "more" action that onOptionsItemSelected handles; any other id goes to
        // the base class.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 1, R.string.more).setIcon(R.drawable.actionbar_more),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == 1) {
            // With no current song the press is still consumed but nothing opens. The bottom
            // sheet's quality action opens showQualityDialog.
            if (musicInfo != null) {
                MusicActionDialog.show(this,
                        NeteaseMusicApplication.getInstance().getString(R.string.musicTitle,
                                musicInfo.getMusicNameAndTransNames(null, true, true)), musicInfo
                        .getThirdTitle(false), BottomSheetMenuFactory.getCompactMusicMenuItems(
                        this, musicInfo, new MusicInfoBottomSheet.OnActionListener() {
                            @Override
                            public void onAction() {
                                showQualityDialog();
                            }
                        }), true);
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void setContentView(int layoutId) {
        // trashButton and commentButton are dereferenced right after this call, so they must
        // already be assigned when super.setContentView returns.
        super.setContentView(layoutId);
        if (getThemeConfig().isDarkTheme()) {
            ThemeUtils.tintDrawable(trashButton.getDrawable(), 0xffadaeb3);
            ThemeUtils.tintDrawable(commentButton.getDrawable(), 0xffadaeb3);
            ThemeUtils.tintDrawable(((ImageView) findViewById(R.id.playerRadio)).getDrawable(),
                    getThemeConfig().getThemeColor());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both switch animations are built before super.onCreate and setContentView, so they
        // already exist when the view setup passes them to albumSwitcher. The new cover fades in
        // and grows from 80 percent over 200 ms. The old one shrinks to 75 percent, slides half
        // its width left and fades out over 500 ms with deceleration.
        inAnimation = new AnimationSet(true);
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(200);
        inAnimation.addAnimation(anim);
        anim = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        inAnimation.addAnimation(anim);

        outAnimation = new AnimationSet(true);
        anim = new ScaleAnimation(1f, 0.75f, 1f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        outAnimation.addAnimation(anim);
        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                -0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(500);
        outAnimation.addAnimation(anim);
        anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(500);
        outAnimation.addAnimation(anim);

        outAnimation.setInterpolator(new DecelerateInterpolator());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_radio);
        // The call goes to super because this class's own setTitle ignores its argument.
        super.setTitle("");

        // Registers this page in the shared static slot and finishes any other player activities
        // stored in the other slots, then clears those slots, so only this player stays open.
        programActivity = this;
        if (mainActivity != null) {
            mainActivity.finish();
            mainActivity = null;
        }
        if (radioActivity != null) {
            radioActivity.finish();
            radioActivity = null;
        }
        if (sportRadioActivity != null) {
            sportRadioActivity.finish();
            sportRadioActivity = null;
        }

        // check radio guide
        if (AppPreferences.isFirstEnterRadioPage()) {
            // Shows the radio guide one second after creation. The page is marked as visited only
            // when a dialog was actually returned, so a null result makes it try again on the next
            // visit.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingDialog2 = PlaybackDialogs.showPrivateRadioGuide(PlayerRadioActivity.this, null);
                    if (loadingDialog2 != null) {
                        loadingDialog2.show();
                        AppPreferences.markRadioPageEntered();
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static slot and both handlers' queues, so pending cover messages and
        // prefetches do not run against a destroyed page.
        programActivity = null;
        imageHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Disables the default close animation; exitPage and onBackPressed set the slide
        // themselves afterwards.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onFocusChanged(boolean hasFocusInParent) {
        super.onFocusChanged(hasFocusInParent);
        // Enables the action buttons and the comment count only while the player has focus in its
        // parent.
        likeButton.setEnabled(hasFocusInParent);
        trashButton.setEnabled(hasFocusInParent);
        likeButton.setEnabled(hasFocusInParent);
        commentButton.setEnabled(hasFocusInParent);
        commentCountView.setEnabled(hasFocusInParent);
    }

    @Override
    public void setPlayButtonState(boolean isPlaying) {
        if (isPlaying) {
            // The tag caches which icon is showing (true for pause), so the drawable is rebuilt
            // only when the state changes. A null tag means no state has been recorded yet, so it
            // always sets the icon.
            if ((playButton.getTag() == null) || !((Boolean) (playButton.getTag()))) {
                playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_fm_btn_pause,
                        R.drawable.play_fm_btn_pause_prs, -1, -1));
                playButton.setTag(true);
            }
        } else {
            if ((playButton.getTag() == null) || (((Boolean) (playButton.getTag())))) {
                playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_fm_btn_play,
                        R.drawable.play_fm_btn_play_prs, -1, -1));
                playButton.setTag(false);
            }
        }
        // In the dark theme the tint is applied on every call, including when the drawable was not
        // replaced.
        if (getThemeConfig().isDarkTheme()) {
            ThemeUtils.tintDrawable(playButton.getDrawable(), 0xffadaeb3);
        }
    }

    @Override
    protected void handleBaseMessage(Message msg) {
        super.handleBaseMessage(msg);
        switch (msg.what) {
        case 10:
            // Prefetches the cover at coverUrls[2] after 2 seconds. Earlier pending
            // CACHE_COVER_MSG messages are removed first, so only the latest request runs; a blank
            // URL only cancels.
            String cacheUrl = coverUrls[2];
            imageHandler.removeMessages(CACHE_COVER_MSG);
            if (StringUtils.isNotBlank(cacheUrl)) {
                imageHandler.sendMessageDelayed(imageHandler.obtainMessage(CACHE_COVER_MSG, cacheUrl), 2000L);
            }
            break;
        case 23:
            // The result of a like request sent with code 21. obj is the song id, and results for
            // a song that is no longer current are dropped. arg1 is the status: 200 and 502 are
            // treated as success, and 505 gets its own failure text. arg2 is the points earned,
            // shown only when positive and the song ends up starred.
            if (musicInfo != null && musicInfo.getId() == ((Long) msg.obj)) {
                if (msg.arg1 == 200 || msg.arg1 == 502) {
                    int scores = msg.arg2;
                    if (scores > 0 && musicInfo.isStarred()) {
                        PlaybackDialogs.showToastMessage(getString(R.string.radioLikeSuc) + "\n"
                                + getString(R.string.pointIncrease, scores));
                    }
                    refreshLikeState();
                } else {
                    PlaybackDialogs.showToastResId(msg.arg1 == 505 ? R.string.radioLikeFaulDueToPlayListFull
                            : R.string.likeFailed);
                    // Puts the like icon back to the stored state, undoing the optimistic toggle
                    // made by the like button's click handler.
                    onStarStateChanged(musicInfo.isStarred());
                }
            }
            break;
        case 130:
            // The network prompt is shown only when checkWifiOnly returns false and the guide
            // dialog is not on screen.
            if (!PlaybackDialogs.checkWifiOnly(this) &&
                    (loadingDialog2 == null || !loadingDialog2.isShowing())) {
                PlaybackDialogs.showPlayNetworkPrompt(this, null);
            }
            break;
        default:
            break;
        }
    }

    private void updateCommentCount(int cmtCount) {
        // The tag keeps the raw count, while the text caps at "999+".
        commentCountView.setTag(cmtCount);
        commentCountView.setText(cmtCount > 999 ? "999+" : String.valueOf(cmtCount));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) commentCountView.getLayoutParams();
        // The right margin shrinks as the text gets wider. Examples: 5 gives 16dp, 42 gives 12dp,
        // 500 gives 7dp, and 1200 (shown as "999+") gives 2dp.
        lp.rightMargin = NeteaseMusicUtils.dpToPx(
                cmtCount < 10 ? 16 : (cmtCount <= 99 ? 12 : (cmtCount <= 999 ? 7 : 2)));
    }

    private void updateCommentButton(boolean isCommetNone) {
        // true selects the plain comment icon and hides the count; false selects the icon with
        // room for a number and shows the count.
        if (isCommetNone) {
            BitmapDrawable normal = (BitmapDrawable) getResources().getDrawable(R.drawable.play_fm_btn_cmt);
            BitmapDrawable pressed = (BitmapDrawable) getResources()
                    .getDrawable(R.drawable.play_fm_btn_cmt_prs);
            commentButton.setImageDrawable(NeteaseMusicUtils.createBitmapStateDrawable(normal, pressed, iconSize));
        } else {
            BitmapDrawable normal = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.play_fm_btn_cmt_number);
            BitmapDrawable pressed = (BitmapDrawable) getResources().getDrawable(
                    R.drawable.play_fm_btn_cmt_number_prs);
            commentButton.setImageDrawable(NeteaseMusicUtils.createBitmapStateDrawable(normal, pressed, iconSize));
        }

        commentCountView.setVisibility(isCommetNone ? View.GONE : View.VISIBLE);

        // Unlike the other buttons, the tint here is applied in every theme.
        ThemeUtils.tintDrawable(commentButton.getDrawable(), 0xffadaeb3);
    }

    @Override
    protected void initViews() {
        super.initViews();

        final ImageView singer = (ImageView) findViewById(R.id.playerSportRadio);
        singer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to the sport radio player closes the sub-panels, starts that page and
                // finishes this one.
                hideSubPanels(true, false, false);
                PlayerSportRadioActivity.launch(PlayerRadioActivity.this);
                LogWriter.logEvent("");
                finish();
            }
        });

        musicNameView = (TextView) findViewById(R.id.musicName);
        musicNameView.requestFocus();
        artistNameView = (TextView) findViewById(R.id.artistName);
        commentCountView = (TextView) findViewById(R.id.commentCount);
        commentCountView.setTextColor(
                NeteaseMusicUtils.createTextColorStateList(this, 0x99ffffff, 0xffffffff, 0x33ffffff));
        commentButton = (ImageView) findViewById(R.id.commentBtn);
        // The click is handled only through onValidClick of LoginRequiredClickListener. It opens
        // comments for the matched song id, with the resource type argument 4, and only when a
        // song is loaded.
        commentButton.setOnClickListener(new LoginRequiredClickListener() {
            @Override
            protected void onValidClick(View v) {
                if (musicInfo != null) {
                    String param = "";
                    LogWriter.logEvent(param);
                    ResourceCommentActivity.start(PlayerRadioActivity.this,
                            "", -1, getMatchedMusicIdOrZero(musicInfo),
                            4);
                }
            }
        });
        // Starts with the no-comment icon until a comment count arrives through
        // createCommentCountParams.
        updateCommentButton(true);

        trashButton = (ImageView) findViewById(R.id.trashBtn);
        BitmapDrawable normal = (BitmapDrawable) getResources().getDrawable(R.drawable.play_fm_btn_delete);
        BitmapDrawable pressed = (BitmapDrawable) getResources().getDrawable(R.drawable.play_fm_btn_delete_prs);
        trashButton.setImageDrawable(NeteaseMusicUtils.createBitmapStateDrawable(normal, pressed, iconSize));
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String param = "";
                LogWriter.logEvent(param);
                // The first tap ever shows a hint about the long press and then stores the flag,
                // so the hint appears once. Every tap sends player code 22.
                if (AppPreferences.getPreferences().getBoolean("firstTrashRadioMusic", true)) {
                    PlaybackDialogs.showToastResId(R.string.radioLongPressToManageTrashMusic);
                    DeviceUtils.commitPreferences(AppPreferences.getPreferences().edit().putBoolean("firstTrashRadioMusic",
                            false));
                }
                sendPlayerMessage(22, 0, 0, null);
            }
        });
        trashButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String param = "";
                LogWriter.logEvent(param);
                // Opens TrashMusicFragment over radioRootView on the back stack, unless
                // checkNetworkBlocked reports the network as blocked.
                if (!PlaybackDialogs.checkNetworkBlocked(PlayerRadioActivity.this)) {
                    getSupportFragmentManager().beginTransaction().add(R.id.radioRootView,
                            Fragment.instantiate(PlayerRadioActivity.this, TrashMusicFragment.class.getName(), null)).addToBackStack(null).commit();
                }
                return true;
            }
        });

        playSeekBar = (ProgressSeekBar) findViewById(R.id.playSeekBar);

        playButton = (ImageView) findViewById(R.id.playBtn);
        playButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_fm_btn_play,
                R.drawable.play_fm_btn_play_prs, -1, -1));
        nextButton = (ImageView) findViewById(R.id.nextBtn);
        nextButton.setImageDrawable(NeteaseMusicUtils.createStateDrawable(this, R.drawable.play_fm_btn_next,
                R.drawable.play_fm_btn_next_prs, -1, -1));
        currentTimeView = (TextView) findViewById(R.id.currentTime);
        totalTimeView = (TextView) findViewById(R.id.totalTime);

        albumSwitcher = (ImageSwitcher) findViewById(R.id.smallAlbumCover);
        albumSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens a list dialog; choosing an entry saves the current album
                // cover to the album cover path of musicInfo.
                DialogHelper.buildListDialog(PlayerRadioActivity.this, null,
                        new String[] {}, null, null, -1, true, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (musicInfo != null) {
                            FrescoImageHelper.saveImage(PlayerRadioActivity.this, musicInfo.getAlbumCoverUrl(),
                                    new File(ImageUrlUtils.getAlbumCoverPath(musicInfo.getAlbum())));
                        }
                    }
                }, true);
                return true;
            }
        });
        albumSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDlnaPopup();
            }
        });
        ((View) artistImageContainer.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumSwitcher.performClick();
            }
        });
        // Cover height is the screen height minus the status bar, controls, seek bar, title, album
        // padding and 24dp of spacing, plus the navigation bar on Flyme devices. The height is
        // capped so the cover stays square within the width.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        h -= NeteaseMusicUtils.getStatusBarHeight(this)
                + getResources().getDimensionPixelSize(R.dimen.radioControlContainerHeight)
                + getResources().getDimensionPixelSize(R.dimen.radioPlaySeekBarHeight)
                + getResources().getDimensionPixelSize(R.dimen.radioTitleHeight) + NeteaseMusicUtils.dpToPx(18)
                + getResources().getDimensionPixelSize(R.dimen.radioPlayAlbumPadding) + NeteaseMusicUtils.dpToPx(6)
                + (DeviceUtils.isFlyme() ? NeteaseMusicUtils.getNavigationBarHeight(this) : 0);
        // Example: width 1080 with padding 60 allows at most 960. A computed height of 1000 is cut
        // to 960 with padding 60. A height of 800 keeps 800 and gets padding (1080 - 800) / 2 =
        // 140, so the drawable width 1080 - 280 equals the height.
        if (h > w - getResources().getDimensionPixelSize(R.dimen.radioPlayAlbumPadding) * 2) {
            h = w - getResources().getDimensionPixelSize(R.dimen.radioPlayAlbumPadding) * 2;
            albumPadding = getResources().getDimensionPixelSize(R.dimen.radioPlayAlbumPadding);
        } else {
            albumPadding = (w - h) / 2;
        }
        albumSwitcher.setInAnimation(inAnimation);
        albumSwitcher.setOutAnimation(outAnimation);
        albumSwitcher.getLayoutParams().height = h;
        // Each of the switcher's two children is a RadioAlbumView filling the switcher, with the
        // computed side padding.
        albumSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                SimpleDraweeView view = new RadioAlbumView(PlayerRadioActivity.this, null);
                view.setLayoutParams(
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                view.setPadding(albumPadding, 0, albumPadding, 0);
                return view;
            }
        });
        ((ImageView) albumSwitcher.getCurrentView()).setImageBitmap(getPlaceholderBitmap());
        // The first view shows the placeholder without animation; later covers animate through
        // bringNewCoverToFront.
        albumSwitcher.setAnimateFirstView(false);

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The song id is read once to reject a missing match. The star state is then
                // toggled in the UI before code 21 goes to the player, and the result arrives as
                // case 23 in handleBaseMessage.
                long id = getMatchedMusicIdOrZero(musicInfo);
                if (id <= 0) {
                    PlaybackDialogs.showToastResId(R.string.musicCantFind);
                } else {
                    boolean oldLiked = MusicInfo.isStarred(getMatchedMusicIdOrZero(musicInfo));
                    onStarStateChanged(!oldLiked);
                    LogWriter.logEvent(oldLiked ? "" : "");
                    likeButton.startAnimation(HeightAnimations.loadAnimation(PlayerRadioActivity.this, R.anim.like_music));
                    sendPlayerMessage(21, 0, 0, null);
                }
            }
        });

        imageHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                if (msg.what == NEW_COVER_MSG) {
                    // obj is {image key, bitmap}. If the song changed since the last applied
                    // cover, the bitmap goes into the hidden view and the two are swapped with
                    // animation. For the same song, or the first one, the visible view is replaced
                    // in place.
                    String key = ((Object[]) (msg.obj))[0].toString();
                    Bitmap bitmap = (Bitmap) ((Object[]) (msg.obj))[1];
                    ImageView targetCover;
                    if (musicInfo != null && currentMusicId != 0 && currentMusicId != musicInfo.getId()) {
                        targetCover = getHiddenCover();
                        targetCover.setImageBitmap(bitmap);
                        bringNewCoverToFront();
                    } else {
                        targetCover = getVisibleCover();
                        targetCover.setImageBitmap(bitmap);
                    }
                    // The key stored as the tag is what loadAlbumCover later compares with.
                    targetCover.setTag(key);
                    if (musicInfo != null) {
                        currentMusicId = musicInfo.getId();
                    }
                } else if (msg.what == COVER_CACHED_MSG) {
                    // obj is {URL, image key, bitmap}, as built by CACHE_COVER_MSG below. The URL
                    // is checked against coverUrls[2], so a prefetch that is out of date is
                    // dropped. The key is stored as the hidden cover's tag, so loadAlbumCover can
                    // later show it with only a swap.
                    String key = ((Object[]) (msg.obj))[0].toString();
                    String url = ((Object[]) (msg.obj))[1].toString();
                    Bitmap bitmap = (Bitmap) ((Object[]) (msg.obj))[2];
                    if (key.equals(coverUrls[2])) {
                        ImageView hiddenCover = getHiddenCover();
                        hiddenCover.setImageBitmap(bitmap);
                        hiddenCover.setTag(url);
                    }
                } else if (msg.what == CACHE_COVER_MSG) {
                    final String url = msg.obj.toString();
                    final String key = PlayService.toImageKey(url);
                    FrescoImageHelper.fetchThumbnailDataSource(key,
                            new FrescoImageHelper.LifecycleImageListener(PlayerRadioActivity.this) {
                                @Override
                                public void onBitmapReady(Bitmap bitmap,
                                        PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                                    // Drops an earlier pending prefetch result so that only the
                                    // newest bitmap reaches the hidden cover.
                                    imageHandler.removeMessages(COVER_CACHED_MSG);
                                    imageHandler.sendMessage(imageHandler.obtainMessage(COVER_CACHED_MSG,
                                            new Object[] { url, key, bitmap }));
                                }
                            });
                }
            }
        };

        // Sets the starting enabled state from isControlsEnabled; onFocusChanged updates it later.
        likeButton.setEnabled(isControlsEnabled());
        trashButton.setEnabled(isControlsEnabled());
        commentButton.setEnabled(isControlsEnabled());
        commentCountView.setEnabled(isControlsEnabled());
    }

    /**
     * Makes the hidden child the front visible cover and hides the old one while the out and in
     * animations play. Visibility is switched directly instead of through the switcher's showNext,
     * so the visible and hidden roles swap with each call.
     */
    private void bringNewCoverToFront() {
        ImageView previous = getHiddenCover();
        ImageView current = getVisibleCover();
        albumSwitcher.bringChildToFront(previous);
        previous.setVisibility(View.VISIBLE);
        current.setVisibility(View.GONE);
        current.startAnimation(outAnimation);
        previous.startAnimation(inAnimation);
    }

    /**
     * Loaded from resources on first use and then reused.
     */
    private Bitmap getPlaceholderBitmap() {
        if (placeholderBitmap == null) {
            placeholderBitmap = ((BitmapDrawable) getResources().getDrawable(
                    R.drawable.placeholder_disk_play_fm)).getBitmap();
        }
        return placeholderBitmap;
    }

    /**
     * The switcher's current view may be the hidden one after bringNewCoverToFront, so visibility
     * decides which child is on screen. getHiddenCover returns the other child.
     */
    private ImageView getVisibleCover() {
        return albumSwitcher.getCurrentView().getVisibility() == View.VISIBLE ? (ImageView) albumSwitcher.getCurrentView()
                : (ImageView) albumSwitcher.getNextView();
    }

    private ImageView getHiddenCover() {
        return albumSwitcher.getCurrentView().getVisibility() == View.VISIBLE ? (ImageView) albumSwitcher.getNextView()
                : (ImageView) albumSwitcher.getCurrentView();
    }

    @Override
    protected void loadCoverImage(ImageView imageView, String url, String localFile) {
        // The imageView argument is not used; the cover always goes into the switcher, and the
        // result is queued rather than applied at once.
        loadAlbumCover(imageView, url, localFile, false);
    }

    protected void loadAlbumCover(ImageView imageView, String url, String localFile, boolean immediate) {
        // A blank URL leaves the covers as they are. If the hidden cover already holds this key
        // from a prefetch, the views are only swapped and nothing is fetched.
        if (!StringUtils.isBlank(url)) {
            getPlaceholderBitmap();
            final String key = PlayService.toImageKey(url);
            if (key.equals(getHiddenCover().getTag())) {
                bringNewCoverToFront();
            } else {
                FrescoImageHelper.fetchThumbnailDataSource(key,
                        new FrescoImageHelper.LifecycleImageListener(this) {
                            @Override
                            public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
                                // An older pending cover message is removed so a slow fetch cannot
                                // overwrite a newer one. When immediate is set, the handler code
                                // runs directly inside the callback instead of waiting in the
                                // queue.
                                imageHandler.removeMessages(NEW_COVER_MSG);
                                Message msg = imageHandler.obtainMessage(NEW_COVER_MSG, new Object[] { key, bitmap });
                                if (immediate) {
                                    imageHandler.handleMessage(msg);
                                } else {
                                    imageHandler.sendMessage(msg);
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void scheduleAlbumRefresh(String url, String localFile) {
        super.scheduleAlbumRefresh(url, localFile);
        // Keeps at most one pending code-15 message. The String[] holds url and localFile in the
        // order handleCustomMessage reads them.
        handler.removeMessages(15);
        Message msg = handler.obtainMessage(15, new String[] { url, localFile });
        handler.sendMessageDelayed(msg, 0);
    }

    @Override
    protected void handleCustomMessage(Message msg) {
        // Reads the url and localFile packed by scheduleAlbumRefresh and loads that cover.
        loadCoverImage(null, ((String[]) (msg.obj))[0], ((String[]) (msg.obj))[1]);
    }

    @Override
    protected void handleDlnaIntent(Intent intent) {
        super.handleDlnaIntent(intent);
        // Makes sure the cover container is visible after the base class has handled the intent.
        artistImageContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void addMusicToPlayerQuietly(MusicInfo music) {
        super.addMusicToPlayerQuietly(music);
        // Skipped while finishing. The cover is loaded with immediate set, and currentMusicId is
        // updated so later NEW_COVER_MSG handling compares against this song.
        if (music != null && !isFinishing()) {
            musicNameView.setText(music.getMusicNameAndTransNames(null, false).toString());
            artistNameView.setText(music.getSingerName());
            loadAlbumCover(null, music.getAlbumCoverUrl(), music.getLocalAlbumCoverUrl(), true);
            currentMusicId = music.getId();
        }
    }

    @Override
    protected void onStarStateChanged(boolean isStarred) {
        BitmapDrawable normal = (BitmapDrawable) getResources().getDrawable(isStarred ? R.drawable.play_fm_btn_loved
                : R.drawable.play_fm_btn_love);
        BitmapDrawable pressed = (BitmapDrawable) getResources().getDrawable(
                isStarred ? R.drawable.play_fm_btn_loved_prs : R.drawable.play_fm_btn_love_prs);
        likeButton.setImageDrawable(NeteaseMusicUtils.createBitmapStateDrawable(normal, pressed, iconSize));
        // In the dark theme the starred and unstarred icons get different tints.
        if (getThemeConfig().isDarkTheme()) {
            ThemeUtils.tintDrawable(likeButton.getDrawable(), isStarred ? 0xff902b2b : 0xffadaeb3);
        }
    }

    @Override
    protected void setPlayerProgress(int position) {
        // When the secondary progress is above 10000 and the progress is still 0, the bar enters
        // its tracking state instead of showing a position. Otherwise it leaves that state, and
        // only positive positions are applied, so 0 keeps the current value.
        if (playSeekBar.getSecondaryProgress() > 10000 && playSeekBar.getProgress() == 0) {
            playSeekBar.onTrackingStart();
        } else {
            playSeekBar.onTrackingStop();
            if (position > 0) {
                playSeekBar.setProgress(position);
            }
        }
    }

    @Override
    public ResourceStatusTask.StatusCallback createCommentCountParams() {
        return new ResourceStatusTask.StatusCallback() {
            @Override public void onStatusUpdate(int resourceType, long resourceId, int commentCount) {
                // Counts for any other resource type or id, or arriving when no song is loaded,
                // are ignored. A count of 0 shows the plain icon with no number.
                if (getResourceType() == resourceType && getResourceId() == resourceId && musicInfo != null) {
                    musicInfo.setCommentCount(commentCount);
                    if (musicInfo.getCommentCount() == 0) {
                        updateCommentButton(true);
                    } else {
                        updateCommentButton(false);
                        updateCommentCount(musicInfo.getCommentCount());
                    }
                }
            }
        };
    }

    @Override
    public void onCommentCountChanged(int resourceType, long resourceId, int delta) {
        // Applies the delta to the stored count without checking the resource type or id. The icon
        // and label are then redrawn the same way as in createCommentCountParams.
        if (musicInfo != null) {
            musicInfo.setCommentCount(musicInfo.getCommentCount() + delta);
            if (musicInfo.getCommentCount() == 0) {
                updateCommentButton(true);
            } else {
                updateCommentButton(false);
                updateCommentCount(musicInfo.getCommentCount());
            }
        }
    }

    @Override
    protected boolean handleMessageFlag(Object message, boolean notifyPlaylist) {
        boolean handled = false;
        // Messages that are not a MusicInfo return false. The star state is refreshed for every
        // MusicInfo.
        if (!(message instanceof MusicInfo)) {
            handled = false;
        } else {
            MusicInfo newMusicInfo = (MusicInfo) message;
            refreshStarState(newMusicInfo);
            // The same song only copies the star state and the playback sp, bitrate and file size,
            // and returns false without calling super. A new song replaces musicInfo, updates the
            // titles, clears the lyrics and reloads them if shown, then returns the result of
            // super.
            if (musicInfo != null && newMusicInfo != null && musicInfo.getId() == newMusicInfo.getId()) {
                onStarStateChanged(MusicInfo.isStarred(getMatchedMusicIdOrZero(musicInfo)));
                musicInfo.setSp(newMusicInfo.getSp());
                musicInfo.setCurrentBitRate(newMusicInfo.getCurrentBitRate());
                musicInfo.setCurrentfilesize(newMusicInfo.getCurrentfilesize());
            } else {
                musicInfo = newMusicInfo;
                musicNameView.setText(musicInfo.getMusicNameAndTransNames(null, false));
                artistNameView.setText(musicInfo.getSingerName());
                // clear lyric data
                lyricView.clearLyric();
                if (lyricView.getVisibility() == View.VISIBLE) {
                    lyricView.loadLyric(getPanelType(), musicInfo);
                }
                handled = super.handleMessageFlag(message, notifyPlaylist);
            }
        }
        return handled;
    }

    @Override
    public int getPanelType() {
        // The same value 6 is passed to startPlayerActivity in launch and to every loadLyric call
        // in this class.
        return 6;
    }

    @Override
    protected void toggleDlnaPopup() {
        // Does nothing when the lyrics are hidden and loadLyric returns false. Otherwise the cover
        // container and the lyric container fade in opposite directions over 200 ms.
        if (lyricView.getVisibility() != View.GONE || lyricView.loadLyric(getPanelType(), musicInfo)) {
            Animation animation;
            if (artistImageContainer.getVisibility() == View.VISIBLE) {
                animation = new AlphaAnimation(1f, 0f);
            } else {
                animation = new AlphaAnimation(0f, 1f);
                // Clears any switch animation still running on the two cover views before the
                // container becomes visible again.
                albumSwitcher.getCurrentView().clearAnimation();
                albumSwitcher.getNextView().clearAnimation();
            }
            animation.setDuration(200);
            artistImageContainer.setVisibility(artistImageContainer.getVisibility() == View.VISIBLE ? View.GONE
                    : View.VISIBLE);

            artistImageContainer.startAnimation(animation);
            if (lyricView.getVisibility() == View.VISIBLE) {
                animation = new AlphaAnimation(1f, 0f);
            } else {
                animation = new AlphaAnimation(0f, 1f);
            }
            animation.setDuration(200);
            if (lyricView.getVisibility() == View.GONE) {
                LogWriter.logEvent("");
            }
            toggleViewWithAnimation(lrcViewContainer, animation);
        }
    }

    public static void launch(Context context) {
        // Opens the player with the same value 6 that getPanelType returns, using an empty
        // anonymous Serializable as the payload.
        startPlayerActivity(context, new Serializable() {}, 0, 0, 6, null,
                false, 0, false, false);
    }

}
