/*
 * Drives a full-screen running-radio player: it shows the current song, the runner's step rate and
 * the state of the offline song cache, and turns taps into numbered messages for the play service.
 * The service replies through dispatchMessage, and a local broadcast receiver delivers cache
 * progress. Both feed the same view-update helpers. setContentView is overridden so that initViews
 * builds every view before onCreate continues, and onCreate then decides between a first-run
 * guide, an ad, a network check or a "no result" hint. Leaving always goes through a confirm round
 * trip (134, then 360) before a summary screen or the regular radio player is opened.
 */
package com.netease.cloudmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.callback.ClickStateFlags;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.DataForSportRadio;
import com.netease.cloudmusic.module.offline.OfflineMusicManager;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.theme.core.ThemeUtils;
import com.netease.cloudmusic.ui.FloatAdDialog;
import com.netease.cloudmusic.ui.HeightAnimations;
import com.netease.cloudmusic.ui.ImageSwitcherHelper;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.ui.drawable.RotatingDrawable;
import com.netease.cloudmusic.ui.widget.CirclePlayProgressBar;
import com.netease.cloudmusic.utils.AdCache;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ButtonDrawables;
import com.netease.cloudmusic.utils.DeviceUtils;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.io.Serializable;

public class PlayerSportRadioActivity extends PlayControlActivity {
    /**
     * Wraps the cover ImageSwitcher; its placeholder and first image are the same running
     * background, so a failed cover load still leaves a themed background.
     */
    private ImageSwitcherHelper coverSwitcher;
    private NeteaseMusicSimpleDraweeView adIconView;
    private TextView descriptionView;
    private TextView artistNameView;
    private TextView musicNameView;

    private ImageView playButton;
    private TextView sloganView;
    /**
     * Animated glow that runs while the page waits for a step rate (started in showNoResultHint)
     * and is stopped once the playing view takes over.
     */
    private RotatingDrawable rotateDrawable;
    private ImageView glowView;
    private View playerControls;
    private TextView offlineStatusView;
    private TextView offlinePercentView;
    private CirclePlayProgressBar offlineProgressBar;
    /**
     * Set once the service reports, through message 412, that cached songs are in use; it then
     * forces the offline hint into the pseudo status 7.
     */
    private boolean offlineMusicUsing;
    /**
     * Read once in initViews and reused by every later redraw, so a theme change while the page is
     * open is not picked up.
     */
    private boolean darkTheme;
    private View offlineHintView;
    private ImageView likeButton;

    /**
     * Owns the delayed ad-dismiss and no-result runnables so onDestroy can cancel them all with
     * one call.
     */
    private Handler uiHandler = new Handler();

    private void initViews() {
        // The radio icon is the only exit that passes true, asking to land on the regular radio
        // player after the workout ends.
        ImageView playerRadio = (ImageView) findViewById(R.id.playerRadio);
        playerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFinish(true);
            }
        });

        descriptionView = (TextView) findViewById(R.id.startBtnDescription);

        ImageSwitcher coverSwitcher = (ImageSwitcher) findViewById(R.id.bigAlbumCover);
        this.coverSwitcher = new ImageSwitcherHelper(this, coverSwitcher, R.drawable.fm_run_bg);
        this.coverSwitcher.setImageResource(R.drawable.fm_run_bg);
        this.coverSwitcher.setTag("");

        glowView = (ImageView) findViewById(R.id.multiGlow);
        // Hardware layers are switched off for the glow view only on API 11 to 17; below 11
        // setLayerType does not exist, and from 18 on the default layer is kept.
        if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
            glowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        rotateDrawable = new RotatingDrawable();
        glowView.setImageDrawable(rotateDrawable);

        musicNameView = (TextView) findViewById(R.id.musicName);
        musicNameView.requestFocus();
        artistNameView = (TextView) findViewById(R.id.artistName);

        playerControls = findViewById(R.id.playerControlContainer);
        playButton = (ImageView) findViewById(R.id.playBtn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button icon is flipped at once, without waiting for the service: code 1 is
                // sent while paused and code 6 otherwise, and messages 6 and 8 later confirm the
                // state.
                if (PlayService.isPaused()) {
                    sendMessageToService(1, 0, 0, null);
                    updatePlayButton(true);
                } else {
                    sendMessageToService(6, 0, 0, null);
                    updatePlayButton(false);
                }
            }
        });

        likeButton = (ImageView) findViewById(R.id.likeBtn);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A matched id above zero means the song can be liked; null or unmatched songs
                // give 0 and only show a toast.
                if (addMusicToPlayerQuietly(musicInfo) > 0) {
                    // The like state is toggled on screen before the service answers with code
                    // 21's result; if that fails, case 370 in dispatchMessage puts the icon back.
                    boolean currentLiked = MusicInfo.isStarred(addMusicToPlayerQuietly(musicInfo));
                    updateLikeButton(!currentLiked);
                    sendMessageToService(21, 0, 0, null);
                    likeButton.startAnimation(HeightAnimations.loadAnimation(PlayerSportRadioActivity.this, R.anim.like_music));
                } else {
                    PlaybackDialogs.showToast(R.string.musicCantFind);
                }
            }
        });

        ImageView nextBtn = (ImageView) findViewById(R.id.nextBtn);
        nextBtn.setImageDrawable(NeteaseMusicUtils.getStateDrawable(this, R.drawable.fm_run_next, R.drawable.fm_run_next_prs, -1, -1));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping is refused only when both the network is down and offline caching is
                // off; with caching on, the service may go on from cached songs.
                if (!isNetworkAvailable() && !AppPreferences.isSportFMOfflineEnabled()) {
                    PlaybackDialogs.showToastRes(PlayerSportRadioActivity.this, R.string.musicCantLoad);
                } else {
                    sendMessageToService(4, 0, 0, null);
                }
            }
        });

        // In the night theme all text and icons share one grey (ADAEB3) and differ only in the
        // alpha byte: FF for titles, CC for the description, 80 for the artist.
        darkTheme = getThemeInfo().isNightTheme();
        if (darkTheme) {
            descriptionView.setTextColor(0xCCADAEB3);
            musicNameView.setTextColor(0xFFADAEB3);
            artistNameView.setTextColor(0x80ADAEB3);
            ThemeUtils.tintDrawable(nextBtn.getDrawable(), 0xFFADAEB3);
            ThemeUtils.tintDrawable(descriptionView.getCompoundDrawables()[1], 0xCCADAEB3);
        }

        sloganView = (TextView) findViewById(R.id.fmSlogan);
        String slogan = getResources().getString(R.string.sportRadioSlogan);
        // The slogan resource is split by position: characters 0 to 3 get 16sp at 0xCC alpha, and
        // from index 6 to the end 13sp at 0x9A alpha; indices 4 and 5 keep the view's default
        // style. The string must be at least six characters long, or setSpan rejects the range.
        int numLength = 4;
        int numTextSize = 16;
        int otherTextSize = 13;
        SpannableString sloganSp = new SpannableString(slogan);
        sloganSp.setSpan(new AbsoluteSizeSpan(numTextSize, true), 0, numLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sloganSp.setSpan(new ForegroundColorSpan(darkTheme ? 0xCCADAEB3 : 0xCCFFFFFF), 0, numLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sloganSp.setSpan(new AbsoluteSizeSpan(otherTextSize, true), numLength + 2, slogan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//其他文字大小
        sloganSp.setSpan(new ForegroundColorSpan(darkTheme ? 0x9AADAEB3 : 0x9AFFFFFF), numLength + 2, slogan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//其他文字颜色
        sloganView.setText(sloganSp);

        // The open-offline button exists only while offline caching is off; once enabled, the stub
        // stays uninflated on later visits.
        if (!AppPreferences.isSportFMOfflineEnabled()) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.openOffline);
            final TextView openOffline = (TextView) viewStub.inflate();
            if (darkTheme) {
                openOffline.setTextColor(0xCDADAEB3);
                Drawable drawable = getResources().getDrawable(R.drawable.fun_fm_icn_offline);
                ThemeUtils.tintDrawable(drawable, 0xFFADAEB3);
                openOffline.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            DeviceUtils.setBackgroundDrawableKeepPadding(openOffline, ButtonDrawables.getOpenOfflineButtonDrawable(this));
            openOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("c3677");
                    // Users who have used offline caching before enable it straight away; others
                    // see the guide first, and only its confirm button enables caching.
                    if (AppPreferences.hasUsedSportFMOffline()) {
                        hideOfflineOpenView(openOffline);
                    } else {
                        PlaybackDialogs.showSportFmOfflineGuide(PlayerSportRadioActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogWriter.logEvent("c36771");
                                hideOfflineOpenView(openOffline);
                            }
                        });
                    }
                }
            });
        }

        // Runs last so the hint reflects the preference as it stands after the optional
        // open-offline button has been set up.
        refreshOfflineHint();
    }

    private void hideOfflineOpenView(TextView openOffline) {
        // After enabling caching the button is hidden for good and the hint is refreshed; the hint
        // only appears if isSportFMOfflineEnabled now returns true.
        OfflineMusicManager.getInstance().openOffline();

        openOffline.setVisibility(View.GONE);
        refreshOfflineHint();
    }

    private void refreshOfflineHint() {
        // With caching off the hint is hidden if it was ever inflated, and is never inflated
        // otherwise.
        if (!(AppPreferences.isSportFMOfflineEnabled())) {
            if (offlineHintView != null) {
                offlineHintView.setVisibility(View.GONE);
            }

            return;
        }

        OfflineMusicManager manager = OfflineMusicManager.getInstance();
        // Status 7 takes priority over whatever the manager reports, so "using offline songs" is
        // not hidden by a later download state.
        int status = offlineMusicUsing ? 7 : manager.getStatus();
        // The pair's first value goes to the cached-song count and its second to the percentage
        // shown by the ring.
        Pair<Integer, Integer> progress = manager.getProgress();
        updateOfflineStatus(status, progress.first, progress.second);
    }

    // status 7 means the offline songs are being played
    private void updateOfflineStatus(int offlineStatus, int totalCount, int downProgress) {
        // The stub is inflated only on the first call; the stored view then serves every later
        // status update, because a ViewStub can be inflated only once.
        if (offlineHintView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.offlineHintContainer);
            offlineHintView = viewStub.inflate();
            offlineHintView.findViewById(R.id.offlineHintInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogWriter.logEvent("c3678");
                    PlaybackDialogs.showSportFmOfflineInfo(PlayerSportRadioActivity.this);
                }
            });

            offlineStatusView = (TextView) offlineHintView.findViewById(R.id.offlineHintStatus);
            offlinePercentView = (TextView) offlineHintView.findViewById(R.id.offlineHintPercent);
            if (getThemeInfo().isNightTheme()) {
                offlineStatusView.setTextColor(0xFFADAEB3);
                offlinePercentView.setTextColor(0x4DADAEB3);
            }

            offlineProgressBar = (CirclePlayProgressBar) offlineHintView.findViewById(R.id.offlineHintImage);
            offlineProgressBar.setStroke(3, 0xCDFFFFFF);
            // With a max of 100, downProgress is read as a percentage; for example 35 fills about
            // a third of the ring.
            offlineProgressBar.setMax(100);
        }

        // Each of the four download states, and any unknown status, keeps the download icon; only
        // a full cache shows the OK icon, and status 7 shows the red offline icon.
        switch (offlineStatus) {
            case OfflineMusicManager.STATUS_DOWNLOADING:
                offlineStatusView.setText(R.string.offlineHintStatusRunning);
                offlineProgressBar.setImageResource(R.drawable.run_fm_cache_download);
                break;
            case OfflineMusicManager.STATUS_WAITING_WIFI:
                offlineStatusView.setText(R.string.offlineHintStatusWifiError);
                offlineProgressBar.setImageResource(R.drawable.run_fm_cache_download);
                break;
            case OfflineMusicManager.STATUS_STORAGE_FULL:
                offlineStatusView.setText(R.string.offlineHintStatusSpaceError);
                offlineProgressBar.setImageResource(R.drawable.run_fm_cache_download);
                break;
            case OfflineMusicManager.STATUS_DOWNLOAD_FAIL:
                offlineStatusView.setText(R.string.offlineHintStatusOtherError);
                offlineProgressBar.setImageResource(R.drawable.run_fm_cache_download);
                break;
            case OfflineMusicManager.STATUS_DOWNLOAD_FULL:
                offlineStatusView.setText(R.string.offlineHintStatusFinish);
                offlineProgressBar.setImageResource(R.drawable.run_fm_cache_ok);
                break;
            case 7:
                offlineStatusView.setText(R.string.offlineHintStatusUsing);
                offlineProgressBar.setImageResource(R.drawable.fun_fm_icn_offline_red);
                break;
            default:
                offlineStatusView.setText(R.string.offlineHintStatusOtherError);
                offlineProgressBar.setImageResource(R.drawable.run_fm_cache_download);
                break;
        }

        offlinePercentView.setText(getResources().getString(R.string.offlineCacheMusicNum, totalCount));
        // A finished cache or offline playback clears the ring instead of showing a stale
        // percentage.
        if (offlineStatus == OfflineMusicManager.STATUS_DOWNLOAD_FULL || offlineStatus == 7) {
            offlineProgressBar.resetProgress();
        } else {
            offlineProgressBar.setProgress(downProgress);
        }
    }

    private void showStepRate(String rate) {
        // The format is expected to place the rate first: for rate "120", numLength is 3, so
        // indices 0 to 2 get 52sp, index 3 stays unstyled, and 16sp runs from index 4 to the end.
        // showNoResultHint passes a whole string resource as the "rate", and the same rule applies
        // to its length.
        String description = String.format(getResources().getString(R.string.stepRateShowFormat), rate);
        int numLength = rate.length();
        int numTextSize = 52;
        int otherTextSize = 16;
        SpannableString desSp = new SpannableString(description);
        desSp.setSpan(new AbsoluteSizeSpan(numTextSize, true), 0, numLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        desSp.setSpan(new ForegroundColorSpan(darkTheme ? 0xCCADAEB3 : 0xCCFFFFFF), 0, numLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        desSp.setSpan(new AbsoluteSizeSpan(otherTextSize, true), numLength + 1, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//其他文字大小
        desSp.setSpan(new ForegroundColorSpan(darkTheme ? 0x9AADAEB3 : 0x9AFFFFFF), numLength + 1, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//其他文字颜色
        descriptionView.setText(desSp);
    }

    private void onMusicChanged(Object obj) {
        // The play button is synced on every change message, even when the song itself is
        // unchanged.
        updatePlayButton(!PlayService.isPaused());
        if (PlayService.isPlayingOrBuffering()) {
            if (obj instanceof MusicInfo) {
                showPlayingView();
                MusicInfo info = (MusicInfo) obj;
                // Cover, like state and titles are reloaded only when the song id differs from the
                // one on screen, so repeated change messages for the same track cost nothing.
                if (musicInfo == null || musicInfo.getId() != info.getId()) {
                    loadAlbumCover(info.getAlbum().getImage());
                    updateLikeButton(info.isStarred());
                    musicInfo = info;
                    musicNameView.setText(musicInfo.getMusicNameAndTransNames(null, false));
                    artistNameView.setText(musicInfo.getSingerName());
                }
            }
        }
    }

    /**
     * Listens on the local broadcast bus, registered in onCreate and removed in onDestroy, for two
     * kinds of cache update.
     */
    private BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts can still arrive after finish() while the activity is being torn down;
            // their views are no longer updated.
            if (isFinishing()) {
                return;
            }

            if (action.equals("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC_PROGRESS")) {
                // The progress action carries only a status, defaulting to STATUS_DOWNLOAD_PAUSE,
                // and reads the counts from the manager. The other action carries the counts and
                // reads the status from the manager.
                int status = intent.getIntExtra("status", OfflineMusicManager.STATUS_DOWNLOAD_PAUSE);
                Pair<Integer, Integer> progress = OfflineMusicManager.getInstance().getProgress();
                updateOfflineStatus(offlineMusicUsing ? 7 : status, progress.first, progress.second);
            } else if (action.equals("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC")) {
                int count = intent.getIntExtra("count", 0);
                int downProgress = intent.getIntExtra("percent", 0);
                updateOfflineStatus(offlineMusicUsing ?
                        7 : OfflineMusicManager.getInstance().getStatus(), count, downProgress);
            }
        }
    };

    private void showPlayingView() {
        // The slogan's visibility serves as the "not yet playing" flag, so this switch from the
        // waiting layout to the playing controls happens only once.
        if (sloganView.getVisibility() != View.GONE) {
            sloganView.setVisibility(View.GONE);
            playerControls.setVisibility(View.VISIBLE);
            // Liking needs the network, so the button is disabled when offline at the moment the
            // controls appear.
            likeButton.setEnabled(isNetworkAvailable());
            artistNameView.setVisibility(View.VISIBLE);
            musicNameView.setVisibility(View.VISIBLE);
            rotateDrawable.stop();
            if (adIconView != null) {
                adIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base class handles the message first; this page then reacts only while it is not
        // finishing and the message is non-null.
        super.dispatchMessage(msg);
        if (isFinishing() || msg == null) {
            return;
        }

        switch (msg.what) {
            case 3:
                resetPlayState();
                break;
            case 6:
                updatePlayButton(false);
                break;
            case 8:
                updatePlayButton(true);
                break;
            case 25:
            case 26:
                // Code 25 means liked and 26 not liked; one branch serves both.
                updateLikeButton(msg.what == 25);
                break;
            case 51:
                // The payload is an Object array whose first element is the new song;
                // onMusicChanged ignores anything that is not a MusicInfo.
                onMusicChanged(((Object[]) msg.obj)[0]);
                break;
            case 100:
                showPlayingView();
                resetPlayState();
                break;
            case 110:
                PlaybackDialogs.showToastRes(this, R.string.netError);
                finish();
                break;
            case 130:
                if (PlaybackDialogs.checkWifiOnly(this)) {
                }
                break;
            case 134:
                // arg1 > 0: ask before leaving
                if (msg.arg1 > 0) {
                    DialogHelper.createMessageDialog(this, getResources().getString(R.string.sportRadioQuitText),
                            getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Code 360 is sent only once the user confirms in the dialog;
                            // cancelling leaves the workout running.
                            sendMessageToService(360, 0, 0, null);
                        }
                    }).show();
                } else {
                    sendMessageToService(360, 0, 0, null);
                }
                break;
            case 140:
                // Expects a two-element array of local and remote cover paths; loadAlbumCover
                // always posts null as the local one.
                String[] covers = (String[]) msg.obj;
                coverSwitcher.loadPlayPageImage(covers[0], covers[1]);
                break;
            case 360:
                final DataForSportRadio data = ((DataForSportRadio) msg.obj);
                // Cache downloading is kicked off on the way out only on Wi-Fi, so mobile data is
                // not used for it.
                if (NetworkUtils.isWifiConnected()) {
                    OfflineMusicManager.getInstance().prepareDownload();
                    OfflineMusicManager.getInstance().startDownload();
                }

                finish();
                // The summary screen opens only if at least one song was heard, and it is handed
                // returnToRadio so it can decide later; with no songs, returnToRadio alone decides
                // whether the radio player opens.
                if (data != null && data.getListenedMusicIds().size() > 0) {
                    SportRadioFinishActivity.start(PlayerSportRadioActivity.this, data.getStartTime(),
                            data.getTotalSteps(), data.getListenedMusicIds(), data.getSportFmRankInfos(), returnToRadio);
                } else if (returnToRadio) {
                    PlayerRadioActivity.launch(PlayerSportRadioActivity.this);
                }
                break;
            case 370:
                // like failed; 505 means the liked playlist is full
                if (msg.arg1 != 200 && msg.arg1 != 502) {
                    PlaybackDialogs.showToast(msg.arg1 == 505
                            ? R.string.radioLikeFaulDueToPlayListFull : R.string.likeFailed);
                    updateLikeButton(musicInfo.isStarred());
                }
                break;
            case 380:
                // arg1 is the step rate, arg2 the kind of update
                if (!paused) {
                    int mode = msg.arg2;
                    int stepRate = msg.arg1;
                    if (mode == 1) {
                        if (playerControls.getVisibility() == View.GONE && stepRate == -1) {
                            showNoResultHint();
                        }
                    } else if (mode == 2) {
                        if (PlayService.isPlayingOrBuffering() && !PlayService.isPaused() && stepRate != 0) {
                            showPlayingView();
                            showStepRate(String.valueOf(stepRate));
                            refreshPlayerInfo();
                        }
                    } else {
                        showStepRate(String.valueOf(stepRate));
                    }
                }
                break;
            case 411:
                PlaybackDialogs.showToastRes(this, msg.arg1);
                break;
            case 412:
                // The flag is only ever raised here, never cleared, so after one true reply the
                // hint stays in status 7 for the life of the activity.
                if ((Boolean) msg.obj) {
                    offlineMusicUsing = true;
                }
                refreshOfflineHint();
                break;
            case 413:
                // Replies to the service's request with arg1 1 and the current cached song list,
                // matching what onCreate sends with arg1 0.
                sendMessageToService(413, 1, 0, new DataForSportRadio(OfflineMusicManager.getInstance().getOfflineMusics()));
                break;
        }
    }

    private void loadAlbumCover(String imgUrl) {
        // Debounce: any pending cover load is dropped and a new one is posted 500 ms later, so
        // quick skips load only the last song's cover.
        handler.removeMessages(140);
        handler.sendMessageDelayed(handler.obtainMessage(140, new String[]{null, imgUrl}), 500L);
    }

    private void updateLikeButton(boolean liked) {
        // The fourth slot is passed as -1, and the last drawable is the disabled-state icon used
        // when onFocusChanged or the network check disables the button.
        likeButton.setImageDrawable(NeteaseMusicUtils.getStateDrawable(this
                , liked ? R.drawable.fm_run_loved : R.drawable.fm_run_love
                , liked ? R.drawable.fm_run_loved_prs : R.drawable.fm_run_love_prs
                , -1, liked ? R.drawable.play_rdi_icn_loved_dis : R.drawable.play_rdi_icn_love_dis));
        if (darkTheme) {
            ThemeUtils.tintDrawable(likeButton.getDrawable(), 0xFFADAEB3);
        }
    }

    public long addMusicToPlayerQuietly(MusicInfo musicInfo) {
        // Returns 0 for a null song; callers treat any value above 0 as a playable, likeable
        // track.
        return musicInfo == null ? 0L : musicInfo.getMatchedMusicId();
    }

    protected void resetPlayState() {
        // A reset only shows the play icon; titles, cover and like state are left as they were.
        updatePlayButton(false);
    }

    public void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageDrawable(NeteaseMusicUtils.getStateDrawable(this, R.drawable.fm_run_pause, R.drawable.fm_run_pause_prs, -1, -1));
        } else {
            playButton.setImageDrawable(NeteaseMusicUtils.getStateDrawable(this, R.drawable.fm_run_play, R.drawable.fm_run_play_prs, -1, -1));
        }

        if (darkTheme) {
            ThemeUtils.tintDrawable(playButton.getDrawable(), 0xFFADAEB3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because setContentView is overridden, this call also runs initViews, setupToolbar and
        // the status bar setup before the rest of onCreate.
        setContentView(R.layout.activity_player_sport_radio);
        super.setTitle("");
        // Finishing the other player pages first leaves this as the only player on the back stack.
        PlayerActivityBase.finishAllPlayers(this);
        registerOfflineReceiver();
        if (AppPreferences.isSportFMOfflineEnabled()) {
            // With caching on, the service gets the cached song list up front with arg1 0.
            sendMessageToService(413, 0, 0, new DataForSportRadio(OfflineMusicManager.getInstance().getOfflineMusics()));
        }

        if (AppPreferences.isFirstEnterSportRadioPage()) {
            // On the first visit the guide opens after one second; when it closes, the readiness
            // check runs and may show the no-result hint. The page is marked as entered at that
            // moment, so a page closed before the second passes shows the guide again next time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackDialogs.showSportRadioGuide(PlayerSportRadioActivity.this, null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!ensureRadioReady()) {
                                showNoResultHint();
                            }
                        }
                    });
                    AppPreferences.markSportRadioPageEntered();
                }
            }, 1000L);
            // On the first visit the ad icon is loaded without the pop-up, which would clash with
            // the guide.
            loadAd(false);
        } else {
            // On later visits an ad (and after it the no-result hint) is shown only when
            // ensureRadioReady returns false.
            if (!ensureRadioReady()) {
                loadAd(true);
            }
        }
    }

    private void registerOfflineReceiver() {
        IntentFilter filter = new IntentFilter("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC");
        filter.addAction("com.netease.cloudmusic.action.SPORTFM_OFFLINE_MUSIC_PROGRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineReceiver, filter);
    }

    private void showAdDialog(final Ad ad, FloatAdDialog.DismissCallback callback) {
        if (ad != null) {
            final FloatAdDialog dialog = new FloatAdDialog(this, ad);
            dialog.show();
            // The ad pop-up closes itself after five seconds unless the user has tapped it;
            // uiHandler is used so onDestroy cancels this timer.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dialog.isClicked()) {
                        dialog.dismiss();
                    }
                }
            }, 5000L);
            // A null callback leaves the dialog's dismiss behaviour unchanged.
            if (callback != null) {
                dialog.setDismissCallback(callback);
            }
        }
    }

    private void showAd(Ad ad) {
        showAdDialog(ad, null);
    }

    private void loadAd(final boolean needShow) {
        AdCache.getInstance().loadAd(81, 0L, 0, new AdCache.AdCallback(this) {
            @Override
            public void onAd(final Ad ad) {
                ViewStub s = (ViewStub) findViewById(R.id.adIcon);
                // The stub holds the ad icon; after inflating, the icon is found by the same id
                // the stub had.
                adIconView = (NeteaseMusicSimpleDraweeView) s.inflate().findViewById(R.id.adIcon);
                int adIconSize = NeteaseMusicUtils.getDimensionPixelSize(R.dimen.sportAdIconSize);
                String imageUrl = ImageUrlUtils.getDefaultThumbnailUrl(ad.getTitlePicUrl(), adIconSize, adIconSize);
                FrescoImageHelper.setImage(adIconView, imageUrl);
                adIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAd(ad);
                        LogWriter.logEvent("c3676");
                    }
                });

                long startTime = ad.getStartTime();
                // The pop-up shows once per ad, keyed on its start time in preferences: a new
                // start time is saved and shown, and the no-result hint follows on dismiss. An ad
                // already seen goes straight to the hint.
                if (needShow) {
                    if (AppPreferences.getSportRadioAdStartTime() != startTime) {
                        AppPreferences.setSportRadioAdStartTime(startTime);
                        showAdDialog(ad, new FloatAdDialog.DismissCallback() {
                            @Override
                            public void onDismiss() {
                                showNoResultHint();
                            }
                        });
                    } else {
                        showNoResultHint();
                    }
                }
            }

            @Override
            public void onEmpty() {
                // With no ad, the no-result hint still appears when needShow is true, so the page
                // never stays blank.
                if (needShow) {
                    showNoResultHint();
                }
            }
        });
    }

    public void showNoResultHint() {
        // The waiting state appears after a two-second delay: code 340 is sent, the glow starts
        // spinning, and the description's icon is dropped before the no-result text is styled by
        // showStepRate.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessageToService(340, 0, 0, null);
                rotateDrawable.start();
                descriptionView.setCompoundDrawablePadding(0);
                descriptionView.setCompoundDrawables(null, null, null, null);
                showStepRate(getResources().getString(R.string.stepRateOfNoResult));
            }
        }, 2000L);

        // The missing-step-sensor toast shows at once, without the two-second delay.
        if (!DeviceUtils.hasStepSensor(this)) {
            PlaybackDialogs.showToastRes(this, R.string.sportRadioHint);
        }
    }

    private boolean ensureRadioReady() {
        // With caching on and at least one cached song, the network checks are skipped and false
        // is returned so the caller goes on to the ad or hint path.
        if (AppPreferences.isSportFMOfflineEnabled() && OfflineMusicManager.getInstance().getOfflineMusics().size() > 0) {
            return false;
        }

        // When checkNetworkAvailable returns true the page finishes and true is returned, so
        // callers skip the ad and hint.
        if (PlaybackDialogs.checkNetworkAvailable(this)) {
            finish();
            return true;
        }

        // Whichever state the Wi-Fi prompts query, the no-result hint is shown and false returned.
        ClickStateFlags state = new ClickStateFlags() {
            @Override
            public boolean isEnabled() {
                showNoResultHint();
                return false;
            }

            @Override
            public boolean isSelected() {
                showNoResultHint();
                return false;
            }

            @Override
            public boolean isChecked() {
                showNoResultHint();
                return false;
            }
        };

        // True is returned whenever a Wi-Fi-only check or the mobile-data prompt is shown; the key
        // defaults to true when unset, so mobile users get the prompt until they change it.
        if (PlaybackDialogs.checkWifiOnlyConnect(this, state, null)) {
            return true;
        } else if (NetworkUtils.isMobileConnected() && AppPreferences.getPreferences().getBoolean("playPlayListOnlyInWiFI", true)) {
            PlaybackDialogs.showPlayNetworkPrompt(PlayerSportRadioActivity.this, state);
            return true;
        }

        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // initViews must run right after the layout is set, since every later step, including
        // onCreate's, uses its views.
        initViews();
        setupToolbar();
        setTranslucentStatusBar(true);
        if (getThemeInfo().isNightTheme()) {
            ThemeUtils.tintDrawable(((ImageView) findViewById(R.id.playerSportRadio)).getDrawable(), getThemeInfo().getThemeColor());
        }
    }

    protected int getTopOffset() {
        int actionBarHeight = NeteaseMusicUtils.getActionBarHeight(this);
        // On KitKat and later the translucent status bar sits under the toolbar, so its height is
        // added; for example a 56px action bar and 24px status bar give 80.
        return actionBarHeight + (DeviceUtils.isKitKatOrLater() ? NeteaseMusicUtils.getStatusBarHeight(this) : 0);
    }

    @Override
    protected boolean supportsSwipeBack() {
        return false;
    }

    @Override
    protected boolean supportsMiniPlayer() {
        return false;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        if (DeviceUtils.isKitKatOrLater()) {
            // Top padding pushes the toolbar's content below the status bar, and the height is
            // raised to match, so the bar stays as tall as the action bar itself.
            toolbar.setPadding(0, NeteaseMusicUtils.getStatusBarHeight(this), 0, 0);
            ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).height = getTopOffset();
        }
        toolbar.setBackgroundColor(0);
        setTitle(R.string.headerTitlePlaying);
    }

    public static void launch(Context context) {
        // An empty anonymous Serializable is passed as the play payload; the remaining arguments
        // select this player type.
        PlayerActivityBase.startPlayer(context, new Serializable() {
        }, 0, 0, 7, null, false, 0, false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a service connection nothing is sent and the views are left as they are.
        if (!isServiceConnected()) {
            return;
        }

        sendMessageToService(412, 0, 0, null);
        refreshOfflineHint();
        // While the slogan is still visible the page is waiting, so the service is asked with 341
        // and arg1 2; otherwise the current song is redrawn from the service's state.
        if (sloganView.getVisibility() == View.VISIBLE) {
            sendMessageToService(341, 2, 0, null);
        } else {
            refreshPlayerInfo();
        }
    }

    private void refreshPlayerInfo() {
        // Assumes getCurrentMusic returns a song, since its id and names are read without a check.
        MusicInfo info = getCurrentMusic();
        updateLikeButton(MusicInfo.isStarred(info.getId()));
        updatePlayButton(!PlayService.isPaused());
        likeButton.setEnabled(isNetworkAvailable());
        coverSwitcher.loadPlayPageImage(info.getLocalAlbumCoverUrl(), info.getAlbumCoverUrl());
        musicNameView.setText(info.getMusicNameAndTransNames(null, false).toString());
        artistNameView.setText(info.getSingerName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Asks the service again with 341 and arg1 1 only when the controls are still hidden, that
        // is, before anything has played.
        if (playerControls.getVisibility() == View.GONE) {
            sendMessageToService(341, 1, 0, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.player_slide_in_left, R.anim.player_slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one inside case 360, tells the service with 360 that the
        // page is closing.
        sendMessageToService(360, 0, 0, null);
        overridePendingTransition(R.anim.player_slide_in_left, R.anim.player_slide_out_right);
    }

    @Override
    protected void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        // The like button is enabled only while the window has focus, overriding the network-based
        // enabling elsewhere until focus changes again.
        likeButton.setEnabled(hasFocus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ad-dismiss and no-result runnables are cancelled so they cannot touch views
        // after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        PlayerActivityBase.clearSportRadioActivity();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
    }

    /**
     * Read by case 360 to decide whether the regular radio player opens after the workout; false
     * unless the radio icon started the exit.
     */
    private boolean returnToRadio;

    @Override
    public void onBackRequested() {
        // Back, the toolbar back action and close all end the workout the same way, without
        // returning to the radio player.
        requestFinish(false);
    }

    @Override
    public void onBackPressed() {
        requestFinish(false);
    }

    @Override
    protected void onCloseRequested() {
        requestFinish(false);
    }

    private void requestFinish(boolean returnToRadio) {
        // Exit only asks the service (134); the page stays open until the service answers, and the
        // flag recorded here is read when 360 arrives.
        sendMessageToService(134, 0, 0, null);
        this.returnToRadio = returnToRadio;
    }
}
