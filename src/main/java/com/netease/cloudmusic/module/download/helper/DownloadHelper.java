/*
 * Static helpers that take a song, song list, playlist, program or MV from a download request to
 * the download service, running a fixed chain of gates along the way. The gates are:
 * already-downloaded or queued check, login, quality choice, storage space and network type. Most
 * gates are dialogs, so each later step runs inside the callback of the one before and nothing is
 * returned to the caller. Several checks share one integer download-type code. Two background
 * tasks fetch missing song data for list downloads, then rejoin the same quality, space and
 * confirmation path.
 */
package com.netease.cloudmusic.module.download.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AddToPlayListActivity;
import com.netease.cloudmusic.activity.EmbedBrowserActivity;
import com.netease.cloudmusic.activity.LoginActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.MusicRepository;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.NoSongsException;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.meta.virtual.ProgramBitrateInfo;
import com.netease.cloudmusic.meta.virtual.VideoInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;
import com.netease.cloudmusic.service.download.DownloadService;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.task.BitrateListTask;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.task.PlaylistSubscribeTask;
import com.netease.cloudmusic.ui.dialog.ChoiceListAdapter;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ConnectionUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NetworkUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.VipIconHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The type code passed to checkLoginForDownload, checkStorageSpace and checkNetworkAndRun is 1 for
 * a single song, 2 for a chosen song list, 3 for a playlist, 4 for a program and 5 for an MV.
 * isDownloadable uses its own codes: 1 song, 2 program, 3 MV.
 */
public class DownloadHelper {

    /**
     * Receives 0 when no quality dialog was shown, a positive bitrate after a first-time default
     * choice, or a negated bitrate after a forced choice. Song-list paths turn 0 into
     * getDownloadBitrate() and a negative value into its absolute value.
     */
    interface BitrateCallback {
        void onBitrateSelected(int i);
    }

    /**
     * Deferred download step that a network or confirmation dialog runs later, or never if the
     * user cancels.
     */
    public interface DownloadAction {
        void run();
    }

    /**
     * Public entry to the network gate alone, for callers that did their own earlier checks.
     */
    public static void downloadWithNetworkCheck(final Context context, final int downloadType, final DownloadAction action) {
        checkNetworkAndRun(context, downloadType, action);
    }

    /**
     * Enqueues a My Music entry by its id; the songs are fetched later by PlayListDownloadTask,
     * which needs login and passes the network gate as type 3.
     */
    public static void downloadMyMusicEntry(Context context, final MyMusicEntry entry) {
        LogWriter.logWithArgs("download", new Object[]{"type", "list", "id", Long.valueOf(entry.getId()), "wifi", Integer.valueOf(NetworkUtils.isWifiConnected() ? 1 : 0)});
        // An empty entry stops here, before the login or network checks run.
        if (entry.getMusicCount() < 1) {
            PlaybackDialogs.showToastRes(context, R.string.noMusicToDownload);
        } else if (checkLoginForDownload(context, 3)) {
            checkNetworkAndRun(context, 3, new DownloadAction() {
                public void run() {
                    new PlayListDownloadTask(context).doExecute(entry.getId());
                }
            });
        }
    }

    /**
     * subscribeAction runs only after a subscribe call reports a result above zero. It is never
     * called for the user's own playlists.
     */
    public static void downloadPlayList(final Context context, final PlayList list, final DownloadAction subscribeAction) {
        LogWriter.logWithArgs("download", new Object[]{"type", "list", "id", Long.valueOf(list.getId()), "wifi", Integer.valueOf(NetworkUtils.isWifiConnected() ? 1 : 0)});
        if (list.getMusicCount() < 1) {
            PlaybackDialogs.showToastRes(context, R.string.noMusicToDownload);
            return;
        }
        // Only ids the download manager reports as not yet downloaded go on. If the list is empty,
        // nothing is downloaded, but a foreign playlist is still subscribed.
        final List<Long> notDownloadedIds = NeteaseMusicApplication.getInstance().getDownloadManager().filterNotDownloaded(list.getAllIds());
        if (notDownloadedIds.size() == 0) {
            PlaybackDialogs.showToastResId(R.string.downloadedOrEnqueued);
            if (!list.isMyPL()) {
                new PlaylistSubscribeTask(context, list, new PlaylistSubscribeTask.PlaylistSubscribeCallback() {
                    public void onResult(int result) {
                        if (result > 0) {
                            subscribeAction.run();
                            PlaybackDialogs.showToastRes(context, R.string.alreadyCollectedAndDownloaded);
                        }
                    }
                }, true, 10, true).doExecute(list.getId());
            }
        } else if (checkLoginForDownload(context, 3)) {
            // Another user's playlist is subscribed first and its songs are downloaded only when
            // the subscription succeeds. The user's own playlist goes straight to
            // SongListDownloadTask.
            checkNetworkAndRun(context, 3, new DownloadAction() {
                public void run() {
                    if (list.isMyPL()) {
                        // The playlist's song list is copied into a new ArrayList, so the task
                        // works on its own list. notDownloadedIds is handed over and later shrunk
                        // by querySongs.
                        new SongListDownloadTask(context, notDownloadedIds, new ArrayList(list.getMusics())).doExecute(new Void[0]);
                    } else {
                        new PlaylistSubscribeTask(context, list, new PlaylistSubscribeTask.PlaylistSubscribeCallback() {
                            public void onResult(int result) {
                                if (result > 0) {
                                    subscribeAction.run();
                                    new SongListDownloadTask(context, notDownloadedIds, new ArrayList(list.getMusics())).doExecute(new Void[0]);
                                }
                            }
                        }, true, 10, true).doExecute(list.getId());
                    }
                }
            });
        }
    }

    /**
     * The mode picks the last step: -1 and 0 hand the ids to AddToPlayListActivity, and any other
     * value enqueues directly. tryDownloadMusics gets true for every mode except 1. Null or empty
     * input does nothing.
     */
    public static void downloadMusicList(final Context context, final List<MusicInfo> musics, final int mode) {
        if (musics != null && musics.size() != 0) {
            int musicCount = musics.size();
            // Keys songs by id, which drops null entries and duplicate ids. Insertion order is
            // kept, so for [A(7), null, B(9), A'(7)] the map holds 7 then 9, with 7 mapped to A'.
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            for (int i = 0; i < musicCount; i++) {
                MusicInfo musicInfo = musics.get(i);
                if (musicInfo != null) {
                    linkedHashMap.put(Long.valueOf(musicInfo.getId()), musicInfo);
                }
            }
            final List<Long> notDownloadedIds = NeteaseMusicApplication.getInstance().getDownloadManager().filterNotDownloaded(new ArrayList<Long>(linkedHashMap.keySet()));
            if (notDownloadedIds.size() == 0) {
                PlaybackDialogs.showToastResId(R.string.downloadedOrEnqueued);
                return;
            }
            // Trims the map to the songs still to download, keeping the original order.
            linkedHashMap.keySet().retainAll(notDownloadedIds);
            final LinkedHashMap linkedHashMap2 = new LinkedHashMap();
            final Boolean needUpdateLocalMusicBitrate = new Boolean(false);
            // tryDownloadMusics fills linkedHashMap2 with the songs that go on. When it returns
            // true, this method stops without any quality dialog.
            if (PlaybackDialogs.tryDownloadMusics(context, new ArrayList(linkedHashMap.values()), linkedHashMap2, needUpdateLocalMusicBitrate, mode != 1)) {
                return;
            }
            // The quality dialog is forced only for non-VIP users, when
            // PlaybackDialogs.checkDownloadLevel accepts the remaining songs.
            final boolean needSelect = !SessionManager.getInstance().isAnyVip() && PlaybackDialogs.checkDownloadLevel(400000, linkedHashMap.values());
            showBitrateSelector(context, new BitrateCallback() {
                public void onBitrateSelected(int targetBitrate) {
                    // The space estimate is 40 MiB per song that passed tryDownloadMusics. For 3
                    // songs that is 3 × 40960 × 1024 = 125,829,120 bytes.
                    if (checkLoginForDownload(context, 2) && checkStorageSpace(context, ((long) linkedHashMap2.size()) * 40960 * 1024, 2)) {
                        checkNetworkAndRun(context, 2, new DownloadAction() {
                            public void run() {
                                // These modes cast context to Activity to pass its launch Intent,
                                // so the caller must hand in an Activity here.
                                if (mode == -1 || mode == 0) {
                                    AddToPlayListActivity.startDownload(context, notDownloadedIds, null, ((Activity) context).getIntent(), needUpdateLocalMusicBitrate.booleanValue(), targetBitrate);
                                    return;
                                }
                                ArrayList<MusicInfo> musicInfos = new ArrayList<>(linkedHashMap2.values());
                                // Only a forced (negative) choice is stamped on each song. A 0 or
                                // positive result leaves the songs' own target bitrate as it is.
                                if (targetBitrate < 0) {
                                    for (int j = 0; j < musicInfos.size(); j++) {
                                        musicInfos.get(j).setTargetBitrate(targetBitrate);
                                    }
                                }
                                DownloadService.enqueueMusics(context, musicInfos);
                                PlaybackDialogs.showToastRes(context, R.string.enqueueFinished);
                            }
                        });
                    }
                }
            }, needSelect, false);
        }
    }

    /**
     * Order matters: the already-downloaded check comes first, then the quality dialog, then the
     * play check, login and a fixed 40 MiB space check. The caller's action runs last, through the
     * network gate as type 1.
     */
    public static void downloadMusic(final Context context, final MusicInfo musicInfo, final DownloadAction action) {
        if (isDownloadable(context, 1, musicInfo.getId())) {
            showBitrateSelector(context, new BitrateCallback() {
                public void onBitrateSelected(int targetBitrate) {
                    // checkLoginForDownload always passes for type 1, so anonymous users can reach
                    // the action here.
                    if (!PlaybackDialogs.tryPlayMusic(musicInfo, context, 5) && checkLoginForDownload(context, 1) && checkStorageSpace(context, 40960 * 1024, 1)) {
                        // Only a forced choice is written to the song. A remembered or just-saved
                        // default leaves the MusicInfo unchanged.
                        if (targetBitrate < 0) {
                            musicInfo.setTargetBitrate(targetBitrate);
                        }
                        checkNetworkAndRun(context, 1, action);
                    }
                }
            }, musicInfo.needSelectTargetBitrate(), musicInfo.canBuySingleSong());
        }
    }

    /**
     * Programs skip the song quality dialog. Their real bitrates and sizes come from
     * BitrateListTask, and the user picks one from a list labelled by quality and file size.
     */
    public static void downloadProgram(Context context, Program program, DownloadAction action) {
        if (isDownloadable(context, 2, program.getId()) && checkLoginForDownload(context, 4)) {
            new BitrateListTask(context, new BitrateListTask.BitrateListCallback() {
                @Override
                public void onBitrates(final List<ProgramBitrateInfo> bitrates) {
                    // Ascending order, so position 0 is the lowest bitrate. The analytics events
                    // and labels below depend on this.
                    Collections.sort(bitrates, new Comparator<ProgramBitrateInfo>() {
                        @Override
                        public int compare(ProgramBitrateInfo o1, ProgramBitrateInfo o2) {
                            return o1.getBitrate() - o2.getBitrate();
                        }
                    });
                    // Sorting an empty list is harmless; the empty case is only reported after it.
                    if (bitrates.size() == 0) {
                        PlaybackDialogs.showToastRes(context, R.string.noFileToDownload);
                        return;
                    }
                    int total = bitrates.size();
                    final int[] itemResIds = new int[total];
                    String[] histories = new String[total];
                    for (int i = 0; i < total; i++) {
                        int b = bitrates.get(i).getBitrate();
                        // The thresholds are strict. 256000 is labelled highest, 192000 higher,
                        // 128000 normal, and 96000 or below low.
                        itemResIds[i] = b > 192000 ? R.string.highestToneQuality : b > 128000 ? R.string.higherToneQuality : b > 96000 ? R.string.normalToneQuality : R.string.lowToneQuality;
                        histories[i] = NeteaseMusicUtils.formatFileSize(bitrates.get(i).getSize(), false);
                    }
                    DialogHelper.buildListDialog(context, Integer.valueOf(R.string.selectDownloadQuality), itemResIds, histories, null, -1, true, new ChoiceListAdapter.ItemSelectListener() {
                        @Override
                        public void onSelection(MaterialDialog dlg, View itemView, int position, CharSequence text) {
                            super.onSelection(dlg, itemView, position, text);
                            // Positions past 1 all log the third event, whatever the list length.
                            LogWriter.logEvent(position == 0 ? "k1161" : position == 1 ? "k1162" : "k1163");
                            final long size = bitrates.get(position).getSize();
                            final int bitrate = bitrates.get(position).getBitrate();
                            LogWriter.logWithArgs("download", new Object[]{"type", "dj", "id", Long.valueOf(program.getId()), "bitrate", Integer.valueOf(bitrate), "wifi", Integer.valueOf(NetworkUtils.isWifiConnected() ? 1 : 0)});
                            // The selected entry's exact size is checked. For type 4 a shortfall
                            // blocks the download instead of only warning.
                            if (checkStorageSpace(context, size, 4)) {
                                checkNetworkAndRun(context, 4, new DownloadAction() {
                                    public void run() {
                                        // The chosen bitrate and size are written onto the
                                        // program's main song before enqueueing, which carries the
                                        // selection into the download service.
                                        MusicInfo djAudio = program.getMainSong();
                                        djAudio.setCurrentBitRate(bitrate);
                                        djAudio.setCurrentfilesize(size);
                                        DownloadService.enqueueProgram(context, program);
                                        PlaybackDialogs.showToastRes(context, R.string.enqueueFinished);
                                        // The caller's action runs only when the program has a
                                        // radio that is not yet subscribed. It runs after the
                                        // program has been enqueued.
                                        if (program.getRadio() != null && !program.getRadio().isSubscribed()) {
                                            action.run();
                                        }
                                    }
                                });
                            }
                        }
                    }, true);
                }
            }).doExecute(program.getId());
        }
    }

    /**
     * The MV gates run in this order: already downloaded or queued, then the tryPlayMv check, then
     * login. An empty video list only shows the loading toast, with no dialog.
     */
    public static void downloadMv(final Context context, final MV mv, final DownloadAction action) {
        if (isDownloadable(context, 3, mv.getId()) && !PlaybackDialogs.tryPlayMv(mv, context, 5) && checkLoginForDownload(context, 5)) {
            final List<VideoInfo> videos = mv.getDownloadVideos();
            if (videos.isEmpty()) {
                PlaybackDialogs.showToastResId(R.string.loading);
                return;
            }
            int size = videos.size();
            CharSequence[] items = new CharSequence[size];
            for (int i = 0; i < size; i++) {
                VideoInfo video = videos.get(i);
                int bitrate = video.getBr();
                String sizeStr = NeteaseMusicUtils.formatFileSize(video.getSize(), false);
                // Builds one label per video from its resolution and formatted size. Any
                // resolution other than 240, 720 or 1080 reuses the 480 label.
                switch (bitrate) {
                    case 240:
                        items[i] = context.getString(R.string.downloadMVInfo240, new Object[]{sizeStr});
                        break;
                    case 480:
                        items[i] = context.getString(R.string.downloadMVInfo480, new Object[]{sizeStr});
                        break;
                    case 720:
                        items[i] = context.getString(R.string.downloadMVInfo720, new Object[]{sizeStr});
                        break;
                    case 1080:
                        items[i] = context.getString(R.string.downloadMVInfo1080, new Object[]{sizeStr});
                        break;
                    default:
                        items[i] = context.getString(R.string.downloadMVInfo480, new Object[]{sizeStr});
                        break;
                }
                // For member-fee MVs a trailing space is appended and covered by the small VIP
                // icon. Span flag 17 is SPAN_INCLUSIVE_EXCLUSIVE and alignment 1 is
                // ALIGN_BASELINE.
                if (mv.isMemberFeeMv()) {
                    items[i] = items[i] + " ";
                    SpannableString spannableString = new SpannableString(items[i]);
                    spannableString.setSpan(new ImageSpan(VipIconHelper.getVipIconSmall(), 1), items[i].length() - 1, items[i].length(), 17);
                    items[i] = spannableString;
                }
            }
            MaterialDialog.ListCallback listCallback = new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                    VideoInfo videoInfo = videos.get(position);
                    int bitrate = videoInfo.getBr();
                    switch (bitrate) {
                        case 240:
                            LogWriter.logEvent("g241");
                            break;
                        case 480:
                            LogWriter.logEvent("g242");
                            break;
                        case 720:
                            LogWriter.logEvent("g243");
                            break;
                        case 1080:
                            LogWriter.logEvent("g244");
                            break;
                    }
                    // The chosen resolution and size are stored on the MV before the space check.
                    // They stay set even if the check or the later dialogs stop the download.
                    final int point = videoInfo.getPoint();
                    mv.setCurrentBitrate(bitrate);
                    long size = videoInfo.getSize();
                    mv.setCurrentFileSize(size);
                    if (checkStorageSpace(context, size, 5)) {
                        checkNetworkAndRun(context, 5, new DownloadAction() {
                            public void run() {
                                // The action runs at once when the video costs no points or the MV
                                // is fee-based. Otherwise a dialog shows the point cost and the
                                // action waits for its Download button.
                                if (point <= 0 || mv.isFeeMv()) {
                                    action.run();
                                    return;
                                }
                                // The message stays empty for resolutions outside the four listed,
                                // yet the dialog is still shown.
                                String message = "";
                                switch (mv.getCurrentBitrate()) {
                                    case 240:
                                        message = context.getString(R.string.downloadMVNeedPoint240, Integer.valueOf(point));
                                        break;
                                    case 480:
                                        message = context.getString(R.string.downloadMVNeedPoint480, Integer.valueOf(point));
                                        break;
                                    case 720:
                                        message = context.getString(R.string.downloadMVNeedPoint720, Integer.valueOf(point));
                                        break;
                                    case 1080:
                                        message = context.getString(R.string.downloadMVNeedPoint1080, Integer.valueOf(point));
                                        break;
                                }
                                DialogHelper.showMessageDialog(context, message, Integer.valueOf(R.string.download), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        action.run();
                                    }
                                });
                            }
                        });
                    }
                }
            };
            DialogHelper.showListDialog(context, Integer.valueOf(R.string.chooseDownloadResolution), items, null, -1, listCallback);
        }
    }

    /**
     * A non-null listener takes over every button, so the type and action then only affect the
     * dialog's texts. Callers inside this class pass type 1 with no action, or type 2 with the
     * action to resume.
     */
    public static void showNetworkSwitcherDialog(final Context context, final int downloadType, final DownloadAction action, final MaterialDialog.ButtonCallback listener) {
        boolean inactive;
        boolean shouldNotice;
        MaterialDialog.Builder builder = DialogHelper.createThemedBuilder(context);
        if (!DataPackageManager.isActiveOrPending()) {
            inactive = true;
        } else {
            inactive = false;
        }
        // The data-package variant appears only when DataPackageManager reports a carrier network
        // and no active or pending package.
        if (DataPackageManager.isCarrierNetwork() && inactive) {
            shouldNotice = true;
        } else {
            shouldNotice = false;
        }
        final boolean noticeDataPackage = shouldNotice;
        // In the data-package variant, a positive press opens the package page in the embedded
        // browser. A negative press either turns off the only-in-Wi-Fi preference (type 1) or runs
        // the action (any other type).
        if (noticeDataPackage) {
            builder.title(downloadType == 3 ? R.string.downloadNetworkSwitcherPromptTitle : R.string.whetherOpenDataPackageService).content(R.string.downloadNetworkSwitcherPromptContent);
            builder.positiveText(downloadType == 3 ? R.string.openDownloadSwitcher : R.string.openDataPackageService);
            builder.negativeText(downloadType == 1 ? R.string.openDownloadSwitcherDirectly : downloadType == 2 ? R.string.continueDownload : R.string.openDataPackageService);
        } else if (downloadType == 1 || downloadType == 3) {
            builder.title(R.string.downloadNetworkSwitcherPromptTitle);
            if (inactive) {
                builder.content(R.string.downloadNetworkSwitcherPrompt);
            }
            builder.positiveText(R.string.openDownloadSwitcher);
        } else {
            builder.content(R.string.downloadNetworkSwitcherPrompt);
            builder.positiveText(R.string.continueDownload);
        }
        builder.neutralText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                if (listener != null) {
                    listener.onPositive(dialog);
                } else if (noticeDataPackage) {
                    LogWriter.logEvent("n172");
                    EmbedBrowserActivity.startWithTitle(context, DataPackageManager.getFlowUrl(), context.getString(R.string.menuFree));
                } else {
                    LogWriter.logEvent("n171");
                    // Turning the switch off does not resume the download; the user has to start
                    // it again. commit() writes the preference at once.
                    if (downloadType == 1) {
                        AppPreferences.getPreferences().edit().putBoolean("donwloadPlayListOnlyInWiFI", false).commit();
                    } else if (downloadType == 2) {
                        action.run();
                    }
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                // Reached only in the data-package variant, since the other variants set no
                // negative text.
                if (listener != null) {
                    listener.onNegative(dialog);
                    return;
                }
                LogWriter.logEvent("n171");
                // For any type other than 1 the action is run. A null action with type 3 would
                // fail here.
                if (downloadType == 1) {
                    AppPreferences.getPreferences().edit().putBoolean("donwloadPlayListOnlyInWiFI", false).commit();
                } else {
                    action.run();
                }
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // Cancel only logs; the pending action is dropped.
                if (listener != null) {
                    listener.onNeutral(dialog);
                } else {
                    LogWriter.logEvent("n173");
                }
            }
        });
        builder.forceStacking(true).show();
    }

    /**
     * Reads the saved download quality, defaulting to entry 3 of playQualityValue, then lowers it
     * by account state. For example, a stored entry 4 for an anonymous non-VIP user becomes entry
     * 3 and then entry 2.
     */
    public static int getDownloadQuality() {
        int[] qualities = NeteaseMusicApplication.getInstance().getResources().getIntArray(R.array.playQualityValue);
        int defaultQuality = qualities[3];
        int quality = AppPreferences.getPreferences().getInt("downloadQuality", defaultQuality);
        // Entry 4 is kept only for VIP accounts.
        if (quality == qualities[4] && !SessionManager.getInstance().isAnyVip()) {
            quality = qualities[3];
        }
        // Applied after the VIP step, so a downgraded entry 4 can drop on to entry 2.
        return (quality == qualities[3] && NeteaseMusicUtils.isAnonymous()) ? qualities[2] : quality;
    }

    /**
     * Maps the effective quality to the bitrate at the same index in playBitrateValue. The two
     * resource arrays must stay aligned by index.
     */
    public static int getDownloadBitrate() {
        int quality = getDownloadQuality();
        int[] qualities = NeteaseMusicApplication.getInstance().getResources().getIntArray(R.array.playQualityValue);
        int[] bitrates = NeteaseMusicApplication.getInstance().getResources().getIntArray(R.array.playBitrateValue);
        // The search starts at index 1, so a quality equal to qualities[0] is never matched and
        // falls through to bitrates[3].
        for (int i = 1; i < qualities.length; i++) {
            if (qualities[i] == quality) {
                return bitrates[i];
            }
        }
        return bitrates[3];
    }

    /**
     * Returns true only when the item is neither downloaded nor queued. For a downloaded item it
     * offers deletion in a dialog; for a queued one it shows a toast.
     */
    private static boolean isDownloadable(final Context context, final int downloadType, final long id) {
        int state = NeteaseMusicApplication.getInstance().getDownloadManager().getDownloadState(downloadType, id, null, false);
        // A song with a positive id and a local music file counts as downloaded (state 2), even
        // when the download manager has no record of it.
        if (downloadType == 1 && state != 2 && id > 0 && LocalMusicManager.getInstance().getMusicFilePath(id) != null) {
            state = 2;
        }
        // Returning false right after showing the dialog means the download never continues, even
        // if the user declines to delete.
        if (state == 2) {
            DialogHelper.showMessageDialog(context, Integer.valueOf(R.string.delete_downloaded_q), Integer.valueOf(R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (downloadType == 1) {
                        DownloadService.deleteMusics(context, new HashSet<>(Arrays.asList(new Long[]{Long.valueOf(id)})));
                    } else if (downloadType == 2) {
                        DownloadService.deletePrograms(context, new HashSet<>(Arrays.asList(new Long[]{Long.valueOf(id)})));
                    } else if (downloadType == 3) {
                        DownloadService.deleteMv(context, Long.valueOf(id));
                    }
                }
            });
            return false;
        } else if (state == 4 || state == 0) {
            PlaybackDialogs.showToastResId(downloadType == 1 ? R.string.musicAlreadyInDownloadQueue : downloadType == 2 ? R.string.programAlreadyInQueue : R.string.mvAlreadyInDownloadQueue);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Logged-in users always pass. Anonymous users pass only for single songs (1) and programs
     * (4); for every other type the login screen opens and the chain stops.
     */
    private static boolean checkLoginForDownload(Context context, int downloadType) {
        if (!NeteaseMusicUtils.isAnonymous() || downloadType == 1 || downloadType == 4) {
            return true;
        }
        LoginActivity.launch(context);
        return false;
    }

    /**
     * Compares usable space in AppConstants.DOWNLOAD_DIR against the caller's estimate.
     */
    private static boolean checkStorageSpace(Context context, long requireSpace, int downloadType) {
        long space = new File(AppConstants.DOWNLOAD_DIR).getUsableSpace();
        // Zero usable space is reported as storage unavailable and stops every type.
        if (space <= 0) {
            PlaybackDialogs.showToastResId(R.string.sdcardDisable);
            return false;
        } else if (space < requireSpace) {
            PlaybackDialogs.showToastMessage(context.getString(R.string.sdcardAvailableSpace, new Object[]{NeteaseMusicUtils.formatFileSize(requireSpace, false)}));
            // A shortfall only warns for song types 1 to 3, which go on downloading. Programs (4)
            // and MVs (5), whose sizes are exact, are stopped.
            if (downloadType == 4 || downloadType == 5) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Runs the action at once, shows a dialog first, or drops it, depending on the network type
     * and two preferences. With network type 0 it only shows a toast.
     */
    private static void checkNetworkAndRun(Context context, int downloadType, DownloadAction action) {
        int network = NetworkUtils.getNetworkType();
        if (network == 0) {
            PlaybackDialogs.showToastResId(R.string.noNetwork);
        } else if (network == 1) {
            if (!PlaybackDialogs.checkWifiOnly(context)) {
                // The only-in-Wi-Fi preference defaults to true. While it is set, every type gets
                // the switch dialog as type 1, and the action is not passed along.
                if (AppPreferences.getPreferences().getBoolean("donwloadPlayListOnlyInWiFI", true)) {
                    showNetworkSwitcherDialog(context, 1, null, null);
                } else if (downloadType == 1) {
                    action.run();
                } else {
                    showNetworkSwitcherDialog(context, 2, action, null);
                }
            }
        } else {
            // Any other network type runs the action with no prompt.
            action.run();
        }
    }

    /**
     * Shows the four-level quality list on a first download or when isForceChoose is set;
     * otherwise it calls back with 0. isAllowQualityTip is only passed on to the super-quality
     * dialog for non-VIP lossless picks.
     */
    private static void showBitrateSelector(final Context context, final BitrateCallback callback, final boolean isForceChoose, final boolean isAllowQualityTip) {
        SpannableString superQualityTitle;
        CharSequence[] items = {context.getString(R.string.musicQualityNormal), context.getString(R.string.musicQualityHigh), context.getString(R.string.musicQualityHigher), context.getString(R.string.musicQualityLossless)};
        SpannableString spannableString = new SpannableString(items[3]);
        // Places the VIP icon over the character at index 5 of the lossless label, so that string
        // needs at least six characters. 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
        spannableString.setSpan(new ImageSpan(VipIconHelper.getSquareVipIcon(), 1), 5, 6, 33);
        items[3] = spannableString;
        final int[] qualityValues = context.getResources().getIntArray(R.array.playQualityValue);
        final SharedPreferences preferences = AppPreferences.getPreferences();
        final boolean isFirstDownload = preferences.getBoolean("isFirstDownloadMusic", true);
        // isFirstDownloadMusic starts as true and is cleared only by a non-forced selection below.
        // Cancelling the first-time dialog leaves it set, so the dialog appears again next time.
        if (isFirstDownload || isForceChoose) {
            if (!isForceChoose) {
                SpannableString superQualityTitle2 = new SpannableString(context.getString(R.string.selectDefaultDownloadQuality));
                // The title style applies from index 8 to the end, so the title string must be at
                // least eight characters long.
                superQualityTitle2.setSpan(new TextAppearanceSpan(context, R.style.DownloadQualitySelectorTitleSpan), 8, superQualityTitle2.length(), 33);
                superQualityTitle = superQualityTitle2;
            } else {
                superQualityTitle = new SpannableString(context.getString(R.string.selectDownloadQuality));
            }
            MaterialDialog dialog = DialogHelper.buildListDialog(context, superQualityTitle, items, null, null, -1, true, new ChoiceListAdapter.ItemSelectListener() {
                @Override
                public void onSelection(MaterialDialog dlg, View itemView, int position, CharSequence text) {
                    super.onSelection(dlg, itemView, position, text);
                    // List positions map to playQualityValue entries 1 to 4, one step up.
                    int quality = qualityValues[1];
                    switch (position) {
                        case 0:
                            quality = qualityValues[1];
                            break;
                        case 1:
                            quality = qualityValues[2];
                            break;
                        case 2:
                            // An anonymous user picking the third level is sent to login, and no
                            // callback is made.
                            if (NeteaseMusicUtils.isAnonymous()) {
                                LoginActivity.launch(context);
                                return;
                            }
                            quality = qualityValues[3];
                            break;
                        case 3:
                            // A forced choice accepts lossless without a VIP check. Otherwise
                            // non-VIP users get the super-quality dialog and no callback.
                            if (isForceChoose || SessionManager.getInstance().isAnyVip()) {
                                quality = qualityValues[4];
                                break;
                            } else {
                                PlaybackDialogs.showSuperQualityDialog(context, 999000, isAllowQualityTip);
                                return;
                            }
                        default:
                            break;
                    }
                    // Only the first-time, non-forced dialog saves the pick as the default
                    // quality, so later downloads skip the dialog.
                    if (isFirstDownload && !isForceChoose) {
                        preferences.edit().putInt("downloadQuality", quality).putBoolean("isFirstDownloadMusic", false).apply();
                        LogWriter.logEvent("g1122");
                    }
                    // Quality values are treated as 1-based indexes into playBitrateValue. For a
                    // quality value of 3 the bitrate is element 2.
                    int bitrate = NeteaseMusicApplication.getInstance().getResources().getIntArray(R.array.playBitrateValue)[quality - 1];
                    // A negative bitrate marks a quality the user was asked to pick explicitly
                    if (isForceChoose) {
                        bitrate = -bitrate;
                    }
                    callback.onBitrateSelected(bitrate);
                }
            }, false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (isFirstDownload) {
                        LogWriter.logEvent("g1121");
                    }
                }
            });
            dialog.show();
            return;
        }
        // 0 means "no choice made here". Song-list callers then use getDownloadBitrate(), and
        // single-song callers leave the target bitrate alone.
        callback.onBitrateSelected(0);
    }

    /**
     * Unknown resolutions get the 480 name, the same fallback as the MV list labels.
     */
    public static String getResolutionName(Context context, int resolution) {
        switch (resolution) {
            case 240:
                return context.getString(R.string.resolution240);
            case 480:
                return context.getString(R.string.resolution480);
            case 720:
                return context.getString(R.string.resolution720);
            case 1080:
                return context.getString(R.string.resolution1080);
            default:
                return context.getString(R.string.resolution480);
        }
    }

    /**
     * bitrate and count only feed the size estimate in the prompt. The songs list is what gets
     * enqueued.
     */
    private static void confirmDownload(final Context context, int bitrate, int count, final ArrayList<MusicInfo> songs) {
        // When ConnectionUtils allows skipping the size prompt, the songs are enqueued at once.
        if (ConnectionUtils.skipDownloadSizeConfirm()) {
            DownloadService.enqueueMusics(context, songs);
            PlaybackDialogs.showToastRes(context, R.string.enqueueFinished);
            return;
        }
        DialogHelper.showMessageDialog(context, context.getString(R.string.downloadTotalMusic, new Object[]{Integer.valueOf(count), getEstimatedSizeText(bitrate, count)}), Integer.valueOf(R.string.download), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadService.enqueueMusics(context, songs);
                PlaybackDialogs.showToastRes(context, R.string.enqueueFinished);
            }
        });
    }

    /**
     * Estimates 1 MiB per song, times 4, 6, 10 or 30 for bitrate entries 1 to 4. For 5 songs at
     * entry 3 that is 5 × 1,048,576 × 10 = 52,428,800 bytes. Any other bitrate keeps 1 MiB per
     * song.
     */
    private static String getEstimatedSizeText(int bitrate, int count) {
        long size = ((long) count) * 1048576;
        int[] bitrates = NeteaseMusicApplication.getInstance().getResources().getIntArray(R.array.playBitrateValue);
        if (bitrate == bitrates[1]) {
            size *= 4;
        } else if (bitrate == bitrates[2]) {
            size *= 6;
        } else if (bitrate == bitrates[3]) {
            size *= 10;
        } else if (bitrate == bitrates[4]) {
            size *= 30;
        }
        return NeteaseMusicUtils.formatFileSizeText(size, false, false);
    }

    /**
     * Builds the usual final step for a single song, which downloadMusic runs after its gates.
     */
    public static DownloadAction createDownloadAction(final Context context, final MusicInfo musicInfo) {
        return new DownloadAction() {
            public void run() {
                // Songs played from the user's own playlist are enqueued directly. The toast
                // differs for mobile connections.
                if (PlayExtraInfo.isPlaysourceFromMyPlaylist(musicInfo.getMusicSource())) {
                    DownloadService.enqueueMusic(context, musicInfo);
                    PlaybackDialogs.showToastResId(NetworkUtils.isMobileConnected() ? R.string.downloadInMobileNetwork : R.string.alreadyAddToDownloadQueue);
                } else if (!NeteaseMusicUtils.isAnonymous() || musicInfo.canAnonimousSubscribe()) {
                    // Other songs go through AddToPlayListActivity with the song's target bitrate,
                    // which downloadMusic may have set to a negative value. The launching Intent
                    // is passed only when context is an Activity.
                    AddToPlayListActivity.startDownloadById(context, musicInfo.getFilterMusicId(), musicInfo.getCloudSongUserId(), context instanceof Activity ? ((Activity) context).getIntent() : null, musicInfo.isShowMiGuIcon(), musicInfo.getTargetBitrate());
                } else {
                    // Anonymous users whose song cannot be subscribed anonymously are told why and
                    // sent to login.
                    PlaybackDialogs.showToastResId(R.string.anonimousSubscribePrivateCloudMusic);
                    LoginActivity.launch(context);
                }
            }
        };
    }

    /**
     * Resolves ids to full song data off the main thread, then runs the quality, space and
     * confirmation steps for the result. It is used for the user's own playlists.
     */
    private static class SongListDownloadTask extends NeteaseAsyncTask {
        private List<Long> songIds;
        private ArrayList<MusicInfo> songs;

        @Override
        protected void onResult(Object result) {
            downloadQueriedSongs((ArrayList) result);
        }

        @Override
        protected Object realDoInBackground(Object[] args) {
            return querySongs((Void[]) args);
        }

        SongListDownloadTask(Context context, List<Long> songIds2, ArrayList<MusicInfo> songs2) {
            super(context, "");
            this.songIds = songIds2;
            this.songs = songs2;
        }

        /**
         * Takes each id's MusicInfo from the given songs when present, removing the id from
         * songIds. Whatever ids remain are fetched in one API call. The result lists local matches
         * first, in id order, then the fetched songs.
         */
        protected ArrayList<MusicInfo> querySongs(Void... voids) {
            ArrayList<MusicInfo> result = new ArrayList<>();
            Iterator<Long> itr = this.songIds.iterator();
            while (itr.hasNext()) {
                long sid = itr.next().longValue();
                int size = this.songs.size();
                int i = 0;
                while (true) {
                    if (i >= size) {
                        break;
                    }
                    MusicInfo mi = this.songs.get(i);
                    if (mi.getId() == sid) {
                        result.add(mi);
                        // songIds is the caller's list, not a copy, so the caller's list shrinks
                        // too.
                        itr.remove();
                        break;
                    }
                    i++;
                }
            }
            // Fetched songs are also saved to the local music store. A null or empty response just
            // leaves them out.
            List<MusicInfo> infos = ApiClient.getApi().getMusicByIdList(this.songIds);
            if (infos != null && infos.size() > 0) {
                result.addAll(infos);
                LocalMusicManager.getInstance().saveMusicInfos(infos, null);
            }
            return result;
        }

        /**
         * Runs on the result thread after querySongs. The checks match downloadMusicList's, but
         * the space check uses type 3, so a shortfall only warns.
         */
        protected void downloadQueriedSongs(final ArrayList<MusicInfo> infos) {
            // A fresh map and a false flag are passed, so nothing tryDownloadMusics records is
            // read back here.
            if (!PlaybackDialogs.tryDownloadMusics(context, infos, new LinkedHashMap(), Boolean.valueOf(false), false)) {
                final int total = infos.size();
                DownloadHelper.showBitrateSelector(context, new BitrateCallback() {
                    public void onBitrateSelected(int targetBitrate) {
                        if (DownloadHelper.checkStorageSpace(context, ((long) total) * 40960 * 1024, 3)) {
                            if (targetBitrate < 0) {
                                for (int i = 0; i < infos.size(); i++) {
                                    infos.get(i).setTargetBitrate(targetBitrate);
                                }
                            }
                            // A forced pick is stamped on every song first, then the prompt
                            // estimate uses its absolute value. A 0 result falls back to the
                            // default download bitrate.
                            DownloadHelper.confirmDownload(context, targetBitrate == 0 ? DownloadHelper.getDownloadBitrate() : Math.abs(targetBitrate), total, infos);
                        }
                    }
                }, !SessionManager.getInstance().isAnyVip() && PlaybackDialogs.checkDownloadLevel(400000, infos), false);
            }
        }
    }

    /**
     * Downloads a playlist given only its id. It fetches the playlist, syncs it into My Music,
     * announces it, and downloads the songs that can be downloaded.
     */
    private static class PlayListDownloadTask extends NeteaseAsyncTask {
        @Override
        protected void onResult(Object result) {
            downloadPlayListSongs((ArrayList) result);
        }

        @Override
        protected Object realDoInBackground(Object[] args) {
            return queryPlayListSongs((Long) args[0]);
        }

        PlayListDownloadTask(Context context) {
            super(context, "");
        }

        /**
         * Runs in the background. When the sync reports no songs, NoSongsException ends the task
         * before anything is broadcast.
         */
        protected ArrayList<MusicInfo> queryPlayListSongs(Long... ids) {
            MusicRepository repo = ApiClient.getApi();
            PlayList playList = repo.getPlaylist(ids[0]);
            ArrayList<MusicInfo> tracks = new ArrayList<>();
            if (LocalMusicManager.getInstance().syncMyMusicPlayList(playList) <= 0) {
                throw new NoSongsException();
            }
            List<MusicInfo> localSongs = playList.getMusics();
            MyMusicEntry localEntry = new MyMusicEntry(playList, false, 4);
            // The entry's count is raised by the playlist's track index from LocalMusicManager.
            localEntry.setMusicCount(localEntry.getMusicCount() + LocalMusicManager.getInstance().getPlayListTrackIndex(localEntry.getId()));
            // the subscribed playlist joins My Music (MyMusicFragment's PLAYLIST_OPERATE receiver)
            Intent operate = new Intent("com.netease.cloudmusic.action.PLAYLIST_OPERATE");
            operate.putExtra("object", playList);
            operate.putExtra("type", 1);
            NeteaseMusicApplication.getInstance().sendBroadcast(operate);
            // filterDownloadable decides which ids go on. Songs already in the playlist's own list
            // are reused; only the rest are fetched from the API.
            List<Long> notDownloadIds = NeteaseMusicApplication.getInstance().getDownloadManager().filterDownloadable(playList.getAllIds());
            if (notDownloadIds.size() > 0) {
                if (localSongs != null) {
                    Iterator<Long> itr = notDownloadIds.iterator();
                    while (itr.hasNext()) {
                        Long sid = itr.next();
                        int size = localSongs.size();
                        int i = 0;
                        while (true) {
                            if (i >= size) {
                                break;
                            }
                            MusicInfo mi = localSongs.get(i);
                            // Null songs in the playlist list are skipped, and their ids fall
                            // through to the API fetch.
                            if (mi != null && mi.getId() == sid.longValue()) {
                                tracks.add(mi);
                                itr.remove();
                                break;
                            }
                            i++;
                        }
                    }
                }
                tracks.addAll(repo.getMusicByIdList(notDownloadIds));
            }
            return tracks;
        }

        /**
         * An empty result means everything was already downloaded or queued. Otherwise this
         * follows the same steps as SongListDownloadTask.downloadQueriedSongs.
         */
        protected void downloadPlayListSongs(final ArrayList<MusicInfo> newInfos) {
            if (newInfos.isEmpty()) {
                PlaybackDialogs.showToastRes(context, R.string.downloadedOrEnqueued);
                return;
            }
            if (!PlaybackDialogs.tryDownloadMusics(context, newInfos, new LinkedHashMap(), Boolean.valueOf(false), false)) {
                final int total = newInfos.size();
                DownloadHelper.showBitrateSelector(context, new BitrateCallback() {
                    public void onBitrateSelected(int targetBitrate) {
                        // 40 MiB per song, with type 3 so a shortfall only warns. For 10 songs
                        // that is 419,430,400 bytes.
                        if (DownloadHelper.checkStorageSpace(PlayListDownloadTask.this.context, ((long) total) * 40960 * 1024, 3)) {
                            if (targetBitrate < 0) {
                                for (int i = 0; i < newInfos.size(); i++) {
                                    newInfos.get(i).setTargetBitrate(targetBitrate);
                                }
                            }
                            DownloadHelper.confirmDownload(PlayListDownloadTask.this.context, targetBitrate == 0 ? DownloadHelper.getDownloadBitrate() : Math.abs(targetBitrate), total, newInfos);
                        }
                    }
                }, !SessionManager.getInstance().isAnyVip() && PlaybackDialogs.checkDownloadLevel(400000, newInfos), false);
            }
        }
    }
}
