/*
 * Publishes a queued status post that shares a resource, then forwards it to linked Weibo (target
 * 2) and Douban (target 3) accounts. execute runs one post by calling shareToPlatform. That method
 * first fetches info for picture ids not yet resolved, then builds per-type text and a cover URL
 * and posts through ApiClient.shareResource. On a 200 code it hands off to postToThirdParty.
 * Progress goes out as local broadcasts keyed by statusId, and the inherited state field doubles
 * as the cancel flag read by the CancelSignal. The text helpers fit a user message into a 139-unit
 * budget where, for Weibo, a Chinese character weighs one and any other character half.
 */
package com.netease.cloudmusic.module.poststatus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.exception.ApiException;
import com.netease.cloudmusic.exception.FrequencyLimitException;
import com.netease.cloudmusic.exception.RegionBlockedException;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.GenericConcert;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.module.binding.AccountBindingHelper;
import com.netease.cloudmusic.module.binding.OAuthToken;
import com.netease.cloudmusic.module.binding.ShareApi;
import com.netease.cloudmusic.module.transfer.common.CancelException;
import com.netease.cloudmusic.module.transfer.common.CancelSignal;
import com.netease.cloudmusic.module.upload.core.JobDispatcher;
import com.netease.cloudmusic.task.NeteaseAsyncTask;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tasks from the full constructor carry everything needed to post; the one-argument constructor
 * sets only statusId, which is all that getId, equals and hashCode read.
 */
public class ShareStatusTask extends JobDispatcher.BaseTask {
    private String statusId;
    private String message;
    private int type;
    private Object resource;
    private ArrayList<String> pictureIds;
    /**
     * Resolved picture info in the same order as pictureIds; uploadPictures appends to it starting
     * at its current size, so entries already present are not fetched again.
     */
    private ArrayList<LyricsSource> pictures;
    private long sourceId;
    private String topic;
    /**
     * Platform codes to forward to; postToThirdParty acts on 2 (Weibo) and 3 (Douban), and the
     * list is read whenever the server share returns 200.
     */
    private ArrayList<Integer> shareTargets;
    private long ownerId;

    @Override
    public Object getId() {
        // Identity is the statusId, consistent with equals and hashCode below.
        return getStatusId();
    }

    public ShareStatusTask(String statusId) {
        this.statusId = statusId;
    }

    public ShareStatusTask(String statusId, String message, int type, Object resource, ArrayList<String> pictureIds, long sourceId, String topic, ArrayList<Integer> shareTargets, long ownerId) {
        this.statusId = statusId;
        this.message = message;
        this.type = type;
        this.resource = resource;
        this.pictureIds = pictureIds;
        this.sourceId = sourceId;
        this.topic = topic;
        this.shareTargets = shareTargets;
        this.ownerId = ownerId;

        // Starts empty, so the first run fetches info for every picture id.
        this.pictures = new ArrayList<LyricsSource>(4);
    }

    public String getStatusId() {
        return statusId;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public Object getResource() {
        return resource;
    }

    public ArrayList<String> getPictureIds() {
        return pictureIds;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getTopic() {
        return topic;
    }

    public ArrayList<Integer> getShareTargets() {
        return shareTargets;
    }

    public long getOwnerId() {
        return ownerId;
    }

    /**
     * Passing a list with n resolved entries makes uploadPictures start fetching at index n.
     */
    public void setPictures(ArrayList<LyricsSource> pictures) {
        this.pictures = pictures;
    }

    @Override
    public void execute() {
        // Marks the task as running and tells listeners before any network work starts.
        state = 2;
        broadcastState(2, null);
        final PostStatusDatabase db = PostStatusDatabase.getInstance();
        // Once the inherited state reads 3, every cancellation checkpoint in shareToPlatform,
        // uploadPictures and postToThirdParty sees it through this signal.
        final CancelSignal cancelSignal = new CancelSignal() {

            @Override
            public boolean isCancelled() {
                return state == 3;
            }
        };
        // State is read again because the cancel flag shares it; if it already reads 3, nothing
        // beyond state 2 is broadcast.
        if (state != 3) {
            int errCode = 0;
            String errMsg = null;
            try {
                // db is passed so resolved picture info is saved per picture; cover URL and bitmap
                // are null and isLyric is false for queued posts.
                Object[] result = shareToPlatform(message, type, resource, pictureIds, pictures, shareTargets, statusId,
                        sourceId, db, null, null, false, cancelSignal);
                errCode = ((Integer) result[0]).intValue();
                // On success the stored post is deleted, listeners get state 3 with the UserTrack
                // in result[6], and the task state becomes 1; returning here skips the failure
                // broadcast.
                if (errCode == 200) {
                    db.deleteById(statusId);
                    broadcastState(3, (UserTrack) result[6]);
                    state = 1;
                    return;
                } else if (errCode == 501) {
                    errMsg = NeteaseMusicApplication.getInstance().getString(R.string.shareDeletedPrivateCloudMusic);
                } else if (errCode == 510) {
                    errMsg = NeteaseMusicApplication.getInstance().getString(R.string.privateCloudCantShare);
                } else if (errCode == 512 || errCode == 400) {
                    errMsg = (String) result[1];
                } else if (errCode == -1) {
                    errMsg = NeteaseMusicApplication.getInstance().getString(R.string.uploadImageFailed);
                }
            }catch (Throwable t) {
                // CancelException with code 1 marks a user cancel; the task ends with no failure
                // broadcast and no toast.
                if (t instanceof CancelException && ((CancelException) t).getCode() == 1) {
                    // Let it slide
                    return;
                }
                if (t instanceof FrequencyLimitException) {
                    errMsg = NeteaseMusicApplication.getInstance().getString(R.string.highFrequencyErr);
                } else if (t instanceof ApiException) {
                    errCode = ((ApiException) t).getCode();
                    if (errCode == 4) {
                        errMsg = NeteaseMusicApplication.getInstance().getString(R.string.keywordInvalid);
                    }
                    else if (errCode == 5) {
                        errMsg = NeteaseMusicApplication.getInstance().getString(R.string.noRightAccorddingToSetting);
                    }
                }else if (t instanceof RegionBlockedException) {
                    if (((RegionBlockedException)t).getCode() == 4){
                        errMsg = NeteaseMusicApplication.getInstance().getString(R.string.foreignIp);
                    }
                }
            }
            // Every path that is neither success nor cancel reaches this broadcast, including
            // unknown codes and exceptions.
            broadcastState(4, null);
            if (!TextUtils.isEmpty(errMsg)) {
                final int finalErrCode = errCode;
                final String finalErrMsg = errMsg;
                // Posting to the main looper puts the dialog or toast on the UI thread, whatever
                // thread execute runs on.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 512 opens the resource dialog with the server text instead of a
                            // plain toast.
                            if (finalErrCode == 512){
                                PlaybackDialogs.handleResourceClick(null, resource, 2, finalErrMsg, 1);
                            }else {
                                PlaybackDialogs.showToastMessage(finalErrMsg);
                            }
                        }
                    }
                );

            }
        }
    }

    /**
     * The parameter shadows the inherited state field, so this only reports a state and never
     * changes the task's own; the new UserTrack is attached only for state 3.
     */
    private void broadcastState(int state, UserTrack newStatus) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance());
        Intent intent = new Intent("com.netease.cloudmusic.action.POST_STATUS_STATE_CHANGE");
        intent.putExtra("post_status_id", statusId);
        intent.putExtra("post_status_state", state);
        if (state == 3) {
            intent.putExtra("new_status", newStatus);
        }
        manager.sendBroadcast(intent);
    }

    /**
     * Returns the server result: index 0 is the code, and on 200 index 2 becomes 0 or the Weibo
     * share info, while 4 and 5 give the name and @-name map used for third-party text. It returns
     * {-1} when picture info could not be fetched. A non-empty statusId makes third-party posting
     * run synchronously with the cancel signal; otherwise posting is submitted to a background
     * task without one.
     */
    public static Object[] shareToPlatform(String message, int type, Object resource, ArrayList<String> pictureIds,
                                           ArrayList<LyricsSource> pictures, ArrayList<Integer> shareTargets, String statusId,
                                           long sourceId, final PostStatusDatabase db, String coverUrl, final Bitmap imageBitmap, final boolean isLyric, final CancelSignal cancelSignal) {
        // A -2 from a cancelled upload is not returned here; the check just below turns it into
        // CancelException(1).
        if (uploadPictures(pictureIds, pictures, db, statusId, cancelSignal) == -1) {
            return new Object[]{-1};
        }
        if (cancelSignal != null && cancelSignal.isCancelled()) {
            throw new CancelException(1);
        }
        // These defaults remain for an unknown type: no resource, id 0, empty texts.
        String _type = "noresource";
        long _id = 0;
        String _sourcefrom = null;
        String weiboMsg = "";
        String content = "";
        String typeForLog = "unknown";
        // hasImage depends only on statusId being non-empty, not on any picture; it picks the
        // cover URL and sync versus async forwarding below.
        boolean hasImage = !TextUtils.isEmpty(statusId);
        // With attached pictures the per-type format text becomes content; without them album,
        // song, radio, program and playlist use a short generic share phrase.
        boolean hasPictures = pictures != null && pictures.size() > 0;
        final Context app = NeteaseMusicApplication.getInstance();
        // Each case casts resource to the class for that type, so a type that does not match the
        // resource throws ClassCastException.
        switch (type) {
            case 60: {
                Artist artist = (Artist) resource;
                _type = "artist";
                _id = artist.getId();
                weiboMsg = app.getString(R.string.snsShareArtistContentFormat, artist.getName());
                typeForLog = "artist";
                if (hasImage) {
                    coverUrl = artist.getImageUrl();
                }
                content = weiboMsg;
                break;
            }
            case 3: {
                Album album = (Album) resource;
                _type = "album";
                _id = album.getId();
                weiboMsg = app.getString(R.string.snsShareAlbumContentFormat, album.getArtistsName(), album.getName());
                if (hasPictures) {
                    content = weiboMsg;
                } else {
                    content = app.getString(R.string.shareAlbum);
                }
                typeForLog = "album";
                if (hasImage) {
                    coverUrl = album.getImage();
                }
                break;
            }
            case 4: {
                MusicInfo track = (MusicInfo) resource;
                _type = "song";
                _id = track.getId();
                weiboMsg = app.getString(R.string.snsShareTrackContentFormat, track.getSingerName(), track
                        .getMusicNameAndTransNames(null, false).toString());
                if (hasPictures) {
                    content = weiboMsg;
                } else {
                    content = app.getString(R.string.shareMusic);
                }
                typeForLog = isLyric ? "lyric" : "song";
                if (hasImage) {
                    coverUrl = track.getAlbum().getImage();
                    _type = "song";
                }
                break;
            }
            case 13: {
                // Comments send the thread id as the source and use a format with no arguments; no
                // cover URL is set, and postToThirdParty posts the caller's bitmap for this type.
                Comment comment = (Comment) resource;
                _type = "comment";
                _id = comment.getCommentId();
                _sourcefrom = comment.getThreadId();
                weiboMsg = app.getString(R.string.snsShareCommentContentFormat);
                typeForLog = "comment";
                content = weiboMsg;
                break;
            }
            case 5: {
                MV video = (MV) resource;
                _type = "mv";
                _id = video.getId();
                weiboMsg = app.getString(R.string.snsShareMVContentFormat, video.getArtistName(), video.getName());
                typeForLog = "mv";
                content = weiboMsg;
                break;
            }
            case 14: {
                Radio radio = (Radio) resource;
                _type = "djradio";
                _id = radio.getRadioId();
                weiboMsg = app.getString(R.string.snsShareRadioContentFormat, radio.getName());
                if (hasPictures) {
                    content = weiboMsg;
                } else {
                    content = app.getString(R.string.shareRadio);
                }
                typeForLog = "djradio";
                if (hasImage) {
                    coverUrl = radio.getPicUrl();
                }
                break;
            }
            case 1: {
                Program program = (Program) resource;
                _type = "djprogram";
                _id = program.getId();
                weiboMsg = app.getString(R.string.snsShareProgramContentFormat, program.getRadio().getName(), program
                        .getName());
                if (hasPictures) {
                    content = weiboMsg;
                } else {
                    content = app.getString(R.string.shareDJProgram);
                }
                typeForLog = "dj";
                if (hasImage) {
                    coverUrl = program.getCoverUrl();
                }
                break;
            }
            case 6: {
                Subject subject = (Subject) resource;
                _type = "topic";
                _id = subject.getId();
                weiboMsg = app.getString(R.string.snsShareSubjectContentFormat, subject.getCreator().getNickname(),
                        subject.getMainTitle());
                typeForLog = "topic";
                content = weiboMsg;
                break;
            }
            case 0: {
                PlayList playList = (PlayList) resource;
                _type = "playlist";
                _id = playList.getId();
                weiboMsg = app.getString(R.string.snsSharePlaylistContentFormat, playList.getCreateUser().getNickname(),
                        playList.getName());
                if (hasPictures) {
                    content = weiboMsg;
                } else {
                    content = app.getString(R.string.sharePlayList);
                }
                typeForLog = "list";
                if (hasImage) {
                    coverUrl = playList.getCoverUrl();
                    _type = "playlist";
                }
                break;
            }
            case 22: {
                GenericConcert concert = (GenericConcert) resource;
                _type = "concert";
                _id      = concert.getId();
                weiboMsg = app.getString(R.string.snsShareConcertContentFormat, concert.getName());
                typeForLog = "concert";
                content = weiboMsg;
                break;

            }
            default:
                break;
        }
        // The last argument is true only for a non-lyric share with an empty statusId.
        final Object[] result = ApiClient.getInstance().shareResource(_type, _id, message, _sourcefrom, LyricsSource.toRequestParam(pictures), statusId, sourceId, (!isLyric && !hasImage));
        int code = ((Integer) result[0]).intValue();
        if (code == 200) {
            NeteaseMusicUtils.logMessageEvent(message, "n141");
            if (!TextUtils.isEmpty(message)) {
                LogWriter.logEvent("l112");
            }
            // The share record and log events come before the cancel check, so they happen even if
            // the user cancels after the server accepted the post.
            AccountBindingHelper.saveShareRecord(shareTargets);
            final Object coverUrlObj = coverUrl;
            final String finalWeiboMsg = weiboMsg;
            final String finalContent = content;
            if (shareTargets.contains(2)) {
                LogWriter.logWithArgs("tosina", new Object[]{"type", typeForLog, "id", _id});
            }
            if (shareTargets.contains(3)) {
                LogWriter.logWithArgs("todouban", new Object[]{"type", typeForLog, "id", _id});
            }
            // Cancelling after success returns the result with result[2] untouched and posts
            // nothing to third parties.
            if (cancelSignal != null && cancelSignal.isCancelled()) {
                return result;
            }
            result[2] = 0;
            if (shareTargets.size() > 0) {
                final String uName = (String) result[4];
                final HashMap<String, HashMap<Integer, String>> atUserNamesMap = (HashMap<String, HashMap<Integer, String>>) result[5];
                final boolean sinaEnabled = shareTargets.contains(2);
                // Weibo share info is fetched only on the async path; a failure is printed and
                // leaves result[2] at 0.
                if (sinaEnabled && !hasImage) {
                    try {
                        result[2] = ApiClient.getInstance().getPlatformShareInfo(2, 0L);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // The synchronous call passes the cancel signal; the async one passes null, so it
                // cannot be stopped between platforms.
                if (hasImage) {
                    postToThirdParty(message, atUserNamesMap, weiboMsg, content, uName, (String) coverUrlObj, imageBitmap, pictures,
                            pictureIds, hasPictures, type, sinaEnabled, shareTargets, app, cancelSignal);
                } else {
                    NeteaseAsyncTask.submit(new Runnable() {
                        @Override
                        public void run() {
                            postToThirdParty(message, atUserNamesMap, finalWeiboMsg, finalContent, uName, (String) coverUrlObj, imageBitmap, pictures,
                                    pictureIds, hasPictures, type, sinaEnabled, shareTargets, app, null);
                        }
                    });
                }
            }
        }
        return result;
    }

    private static int uploadPictures(ArrayList<String> pictureIds, ArrayList<LyricsSource> pictures,
                                      final PostStatusDatabase db, String statusId, final CancelSignal cancelSignal) {
        // pictureIds must be non-null; an empty list returns 1 without touching pictures or db.
        int remoteIdCount = pictureIds.size();
        if (remoteIdCount > 0) {
            int picInfoCount = pictures.size();
            LyricsSource pic = null;
            // Only ids past the resolved prefix are fetched; with 3 ids and 1 resolved entry,
            // indices 1 and 2 are fetched.
            if (picInfoCount < remoteIdCount) {
                for (int i = picInfoCount; i < remoteIdCount; i++) {
                    pic = null;
                    try {
                        pic = ApiClient.getInstance().getPictureInfo(pictureIds.get(i));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // A null result or any exception ends with -1; entries fetched earlier stay in
                    // pictures and in the database.
                    if (pic == null) {
                        return -1;
                    }
                    pictures.add(pic);

                    if (db != null) {
                        // Saving after each picture keeps the stored list in step with pictures.
                        db.updatePicInfo(statusId, pictures);
                    }
                    // Cancellation is checked after each save, returning -2 with progress kept.
                    if (cancelSignal != null && cancelSignal.isCancelled()) {
                        return -2;
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Posts to Weibo and then Douban after a successful share. Every Throwable is caught and
     * printed, so a failure while posting to Weibo also skips Douban.
     */
    private static void postToThirdParty(String message, HashMap<String, HashMap<Integer, String>> atUserNamesMap,
                                         String weiboMsg, String content, String uName, String coverUrl, Bitmap imageBitmap, ArrayList<LyricsSource> pictures,
                                         ArrayList<String> pictureIds, boolean hasPictures, int type, boolean sinaEnabled,
                                         ArrayList<Integer> shareTargets, Context context, final CancelSignal cancelSignal) {
        try {
            if (sinaEnabled) {
                LogWriter.logEvent("l115");
                OAuthToken token = AccountBindingHelper.getToken(2);
                if (token != null) {
                    // An expired Weibo token is invalidated and Weibo is skipped, but Douban below
                    // still runs.
                    if (token.getExpireTime() < System.currentTimeMillis()) {
                        AccountBindingHelper.invalidateToken(token);
                    } else {
                        // Weibo text is the content plus the user name with the official-account
                        // mention, budgeted with weighted length.
                        String postContent = buildShareText(uName + " " + context.getString(R.string.atSinaOfficalAccount),
                                content, message, 2, false, atUserNamesMap);
                        // Type 13 posts the caller's bitmap.
                        if (type == 13) {
                            ShareApi.postWeiboWithPic(postContent, null, imageBitmap, token);
                        } else {
                            if (hasPictures) {
                                int _size = pictures.size();
                                // A single picture is posted as its cache URL; several are
                                // uploaded one by one, and any upload that returns null is
                                // dropped.
                                if (_size == 1) {
                                    ShareApi.postWeiboUrlStatus(postContent, null, ImageUrlUtils.getEncodedCachePath(pictures
                                                    .get(0).getPictureId()), token);
                                } else {
                                    ArrayList<String> ids = new ArrayList<String>();
                                    for (int i = 0; i < _size; i++) {
                                        {
                                            String id = ShareApi.uploadWeiboPic(pictureIds.get(i), token);
                                            if (id != null) {
                                                ids.add(id);
                                            }
                                        }
                                    }
                                    int size = ids.size();
                                    // If none uploaded, only text is posted; with exactly one
                                    // uploaded id, the first picture's cache URL is posted instead
                                    // of the id.
                                    if (size == 0) {
                                        ShareApi.postWeiboStatus(postContent, token);
                                    } else if (size == 1) {
                                        ShareApi.postWeiboUrlStatus(postContent, null, ImageUrlUtils.getEncodedCachePath(pictures
                                                .get(0).getPictureId()), token);
                                    } else {
                                        ShareApi.postWeiboUrlStatus(postContent, ids.toArray(new String[size]), null, token);
                                    }

                                }
                            } else if (type == 4 || type == 0
                                    || type == 3 || type == 1
                                    || type == 14 || TextUtils.isEmpty(coverUrl)) {
                                // Song, playlist, album, program and radio types, and any empty
                                // cover, post text only; other types attach coverUrl.
                                ShareApi.postWeiboStatus(postContent, token);
                            } else {
                                ShareApi.postWeiboUrlStatus(postContent, null, coverUrl, token);
                            }
                        }
                    }
                }
            }
            // Cancellation is checked between the two platforms.
            if (cancelSignal != null && cancelSignal.isCancelled()) {
                return;
            }
            if (shareTargets.contains(3)) {
                LogWriter.logEvent("l118");
                OAuthToken token = AccountBindingHelper.getToken(3);
                if (token != null) {
                    if (token.getExpireTime() < System.currentTimeMillis()) {
                        // An expired Douban token is refreshed first; a result of 2 ends posting,
                        // and any other result goes on with the same token object.
                        if (AccountBindingHelper.refreshToken(token, 3) == 2) {
                            return;
                        }
                    }
                    // Several pictures are sent as one merged picture id from a comma-joined list,
                    // so ids 7 and 9 give "7,9"; one picture uses its own id. Either way coverUrl
                    // is replaced.
                    if (hasPictures) {
                        int size = pictures.size();
                        if (size > 1) {
                            StringBuilder pids = new StringBuilder();
                            for (int i = 0; i < size; i++) {
                                LyricsSource pic = pictures.get(i);
                                if (pids.length() > 0) {
                                    pids.append(",");
                                }
                                pids.append(pic.getPictureId());
                            }

                            coverUrl = ImageUrlUtils.getEncodedCachePath(ApiClient.getInstance().getMergedPictureId(pids.toString()));
                        } else {
                            coverUrl = ImageUrlUtils.getEncodedCachePath(pictures.get(0).getPictureId());
                        }
                    }
                    // Douban text uses weiboMsg and the plain user name, without the
                    // official-account mention.
                    ShareApi.postDoubanStatus(buildShareText(uName, weiboMsg, message, 3,
                            false, atUserNamesMap), coverUrl, imageBitmap, token);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** The length the Weibo limit counts: getWeightedLength(str). */
    public static int countWeiboLength(String str) {
        return getWeightedLength(str);
    }

    /**
     * Each Chinese character counts 1 and each other char half, rounded up. "ab中" gives 1 + 2/2 =
     * 2; "abc" gives 3/2 = 1, plus 1 for the odd count = 2. An empty string gives 0.
     */
    public static int getWeightedLength(String str) {
        int count = 0;
        int zhCount = 0;
        int enCount = 0;
        char[] arr = str.toCharArray();
        for (char c : arr) {
            if (NeteaseMusicUtils.isChineseChar(c)) {
                zhCount++;
            } else {
                enCount++;
            }
        }
        count = zhCount + enCount / 2;
        if (enCount % 2 != 0) {
            count++;
        }
        return count;
    }

    // return string can be any length
    public static String buildShareText(String uName, String weiboMsg, String message, int targetPlatform,
                                        boolean shortenLink, HashMap<String, HashMap<Integer, String>> atUserNamesMap) {
        // The result is message, a space, weiboMsg, a space, then uName; an empty uName becomes ""
        // and shortenLink shortens a non-empty one first.
        if (TextUtils.isEmpty(uName)) {
            uName = "";
        } else {
            if (shortenLink) {
                uName = AccountBindingHelper.shortenUrl(uName);
            }
        }
        if (!TextUtils.isEmpty(weiboMsg)) {
            uName = weiboMsg + " " + uName;
        }
        // message must be non-null; an empty message returns the suffix unchanged.
        int msgLen = message.length();
        if (msgLen > 0) {
            boolean targetSina = targetPlatform == 2;
            // The budget is 139 minus the suffix, weighted for Weibo (2) and raw length otherwise;
            // with no budget left the message is kept whole and @-names are not replaced.
            int left = 139 - (targetSina ? getWeightedLength(uName) : uName.length());
            if (left > 0) {
                if (atUserNamesMap != null) {
                    message = replaceAtMentions(message, atUserNamesMap, targetPlatform);
                }
                if (targetSina) {
                    // For Weibo the budget in weighted units becomes a character count.
                    left = findTruncateIndex(message, left);
                }
                // This compares the length measured before @-names were replaced.
                if (msgLen > left) {
                    message = message.substring(0, left);
                }
			}
            uName = message + " " + uName;
        }

        return uName;
    }

    private static String replaceAtMentions(String message, HashMap<String, HashMap<Integer, String>> atUserNamesMap, int targetPlatform) {
        if (atUserNamesMap != null && !TextUtils.isEmpty(message)) {
            for (Map.Entry<String, HashMap<Integer, String>> entry : atUserNamesMap.entrySet()) {
                String oldName = entry.getKey();
                HashMap<Integer, String> map = entry.getValue();
                if (map.containsKey(targetPlatform)) {
                    message = message.replaceAll("@" + Pattern.quote(oldName) + "(?i)",
                            Matcher.quoteReplacement("@" + map.get(targetPlatform)));
                }
            }
        }
        return message;
    }

    /**
     * Returns how many chars of str fit in left weighted units. Each char raises the running count
     * by 0 or 1, so the loop stops at the first char that reaches left. For "ab中文" and left 2: a
     * gives 1, b keeps 1, 中 gives 2, so 3 is returned. If str never reaches left, its full length
     * is returned; left <= 0 returns 0.
     */
    private static int findTruncateIndex(String str, int left) {
        int leftCount = 0;
        int idx = 0;
        int zhCount = 0;
        int enCount = 0;
        if (left > 0) {
            char[] arr = str.toCharArray();
            for (char c : arr) {
                idx++;
                if (NeteaseMusicUtils.isChineseChar(c)) {
                    zhCount++;
                } else {
                    enCount++;
                }
                leftCount = zhCount + enCount / 2;
                if (enCount % 2 != 0) {
                    leftCount++;
                }
                if (leftCount == left) {
                    break;
                }
            }

        }
        return idx;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((statusId == null) ? 0 : statusId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ShareStatusTask other = (ShareStatusTask) obj;
        if (statusId == null) {
            if (other.statusId != null)
                return false;
        } else if (!statusId.equals(other.statusId))
            return false;
        return true;
    }
}
