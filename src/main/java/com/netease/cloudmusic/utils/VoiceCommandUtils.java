/*
 * Handles "voice" URIs by sending their action, type and params to cortana/search/get from a
 * background task and acting on each returned command. Artist, album, playlist and toplist
 * entities open a detail page; album and playlist entities also start playback. Song entities are
 * played by id, and local_channel entities choose radio, local music, the song channel or the
 * favourite playlist. The task fetches data on its own thread and posts every UI step through a
 * main-looper Handler. When the task finishes or is cancelled, a hosting RedirectActivity is
 * finished.
 */
package com.netease.cloudmusic.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.ArtistActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.PlayerRadioActivity;
import com.netease.cloudmusic.activity.RedirectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.fragment.MyMusicFragment;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.task.NeteaseAsyncTask;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceCommandUtils {

    /**
     * Case-sensitive host match. Any other host returns false so the caller can handle the URI.
     */
    public static boolean handleVoiceUri(final Context context, final Uri uri) {
        final String host = uri.getHost();
        if (VOICE.equals(host)) {
            return executeVoiceCommand(context, uri);
        }
        return false;
    }

    /**
     * Returns true as soon as the task is started; results arrive later. A missing query parameter
     * becomes a null value in the request.
     */
    public static boolean executeVoiceCommand(Context context, Uri uri) {
        String action = uri.getQueryParameter("action");
        String resouce_type = uri.getQueryParameter("type");
        String params = uri.getQueryParameter("params");

        VoiceSearchTask voiceSearch = new VoiceSearchTask(context);
        voiceSearch.executeTask(action, resouce_type, params);  // 发送请求
        return true;
    }

    static class VoiceSearchTask extends NeteaseAsyncTask {
        /**
         * Created only after a code-200 response with commands. showToast, startPlayer and
         * openDetailPage are called only inside that branch, so it is set whenever they use it.
         */
        private Handler handler;

        public VoiceSearchTask(Context context) {
            super(context, R.string.loading);
        }

        @Override
        protected Void runInBackground(Object[] voiceParams) {
            // Copies the Object[] into a String[], so a non-String argument throws
            // ArrayStoreException.
            fetchVoiceResults(Arrays.copyOf(voiceParams, voiceParams.length, String[].class));
            return null;
        }

        /**
         * Needs at least three values: action, type, params. Any failure (network, JSON, or too
         * few values) lands in the Throwable catch, and commands already handled stay done.
         */
        protected Void fetchVoiceResults(String... voiceParams) {  // 向服务器发起请求
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(VoiceKeys.keyAction, voiceParams[0]);
                params.put(VoiceKeys.keyType, voiceParams[1]);
                params.put(VoiceKeys.keyResource, VoiceResouceTypeDefault);  // voice
                params.put(VoiceKeys.keyParams, voiceParams[2]);

                ApiRequest voiceRequest = new ApiRequest("cortana/search/get", params, "POST");
                String response = voiceRequest.execute2().getResponseString();
                JSONObject respJSON = new JSONObject(response);
                // getInt throws if "code" is absent, which ends the task through the catch. Any
                // code other than 200 does nothing.
                if (respJSON.getInt(VoiceKeys.keyCode) == 200) {  // 结果正确
                    JSONArray commandArr = respJSON.getJSONArray(VoiceKeys.keyCommands);  // 命令列表
                    if (commandArr != null) {
                        handler = new Handler(Looper.getMainLooper());
                        for (int ii = 0; ii < commandArr.length(); ii++) {
                            JSONObject command = commandArr.getJSONObject(ii);  // 返回的JSON对象
                            JSONObject entity = command.getJSONObject(VoiceKeys.keyEntity);  // entity
                            String action = command.getString(VoiceKeys.keyAction);
                            String type = entity.optString(VoiceKeys.keyType);
                            // Type matches are case-sensitive. optString gives "" when "type" is
                            // missing, which matches none of the branches, so the command is
                            // skipped.
                            boolean isArtist = type.equals(VoiceResourceType.sourceArtist);
                            boolean isAlbum = type.equals(VoiceResourceType.sourceAlbum);
                            boolean isPlaylist = type.equals(VoiceResourceType.sourcePlaylist) || type.equals(VoiceResourceType.sourceToplist);
                            // isNull is true for both a missing key and a JSON null, so either
                            // gives a null mode, which parsePlayMode turns into 0.
                            int playMode = parsePlayMode(command.isNull(VoiceKeys.keyPlayMode) ? null : command.optString(VoiceKeys.keyPlayMode));
                            if (isArtist || isAlbum || isPlaylist) {  // 是歌手，专辑或者播放列表
                                JSONArray values = entity.getJSONArray(VoiceKeys.keyEntity);  // 对应的值
                                if(values.length() == 0){  // 没有结果则跳过
                                    continue;
                                }
                                // Only the first id in the entity's value array is used.
                                final long id = entity.getJSONArray(VoiceKeys.keyEntity).getLong(0);  // 返回的结果
                                int openType = isArtist ? OPEN_ARTIST : (isAlbum ? OPEN_ALBUM : (isPlaylist ? OPEN_PLAYLIST : OPEN_MAIN));
                                openDetailPage(context, id, openType);
                                // An artist only opens its page. An album or playlist also loads
                                // its tracks on this background thread, so both a detail page and
                                // the player get posted, in that order.
                                if (isAlbum) {
                                    startPlayer(context, (Serializable) ApiClient.getInstance().getAlbum(id).getMusics(), VoiceResourceType.sourceSong, playMode);
                                } else if (isPlaylist) {
                                    PlayList playlist = ApiClient.getInstance().getPlayList(id);
                                    startPlayer(context, (Serializable) playlist.getMusics(), VoiceResourceType.sourceSong, playMode);
                                }
                                continue;
                            }
                            if (VoiceResourceType.sourceSong.equals(type)) {
                                JSONArray songIds = entity.getJSONArray(VoiceKeys.keyEntity);
                                // If the ids resolve to an empty list, startPlayer returns without
                                // posting anything.
                                List<MusicInfo> musics = ApiClient.getMusicsByIds(songIds);
                                startPlayer(context, (Serializable) musics, VoiceResourceType.sourceSong, playMode);
                                continue;
                            }
                            if (VoiceResourceType.sourceLocalChannel.equals(type)) {  // 播放频道
                                JSONArray channels = entity.getJSONArray(VoiceKeys.keyEntity);
                                if (channels.length() <= 0) {  // 没有该频道能够播放
                                    continue;
                                }
                                final int channelId = channels.getInt(0);
                                // Channel ids 1 and 5 both start radio, with no track list.
                                if (channelId == VoiceEntityType.typeRadio
                                        || channelId == VoiceEntityType.typeRadioAlt) {  // 电台
                                    startPlayer(context, null, VoiceResourceType.sourceFm, playMode);
                                } else if (channelId == VoiceEntityType.typeLocal) {  // 本地音乐
                                    List<LocalMusicInfo> musics = LocalMusicManager.getInstance().queryLocalMusics(Boolean.valueOf(false), null);
                                    if (musics.size() > 0) {
                                        startPlayer(context, (Serializable) musics, VoiceResourceType.sourceLocal, playMode);
                                    } else {
                                        showToast(R.string.noLocalMusicNoMusicAlarmChoose);
                                    }
                                } else if (channelId == VoiceEntityType.typeSong) {  // 单曲
                                    List<MusicInfo> musics = ApiClient.getInstance().getSongChannelMusics();
                                    if (musics.size() > 0) {
                                        startPlayer(context, (Serializable) musics, VoiceResourceType.sourceSong, playMode);
                                    } else {
                                        showToast(R.string.noMusicToPlay);
                                    }
                                } else if (channelId == VoiceEntityType.typeFavorite) {  // 我喜欢的音乐
                                    long mOwnPlayListId = 0;
                                    // The favourite playlist is the first entry of type 2 among
                                    // the local My Music entries. If none is loaded, the id stays
                                    // 0 and the toast below asks the user to load it.
                                    for (MyMusicEntry entry : MyMusicFragment.getLocalEntries()) {
                                        if (entry != null && entry.getType() == 2) {
                                            mOwnPlayListId = entry.getId();
                                            break;
                                        }
                                    }

                                    if (mOwnPlayListId > 0) {//只在已经加载“我喜欢的音乐”的情况下才播放
                                        PlayList ownList = ApiClient.getInstance().getPlayList(mOwnPlayListId);
                                        List<MusicInfo> musics = ownList.getMusics();
                                        if (musics.size() > 0) {
                                            startPlayer(context, (Serializable) musics, VoiceResourceType.sourceSong, playMode);
                                        } else {
                                            showToast(R.string.noMusicInMyFavPlayList);
                                        }
                                    } else {
                                        showToast(R.string.pleaseLoadMyFavPlayList);
                                    }
                                }
                                continue;
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                // The loop is not resumed, so commands after a failing one are not handled.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onResult(Object result) {
            // The background step always returns null.
            onSearchFinished((Void) result);
        }

        protected void onSearchFinished(Void result) {
            // Runs on success as well as cancellation, so a RedirectActivity that started the
            // search closes either way.
            isContextGone();
        }

        @Override
        protected void onTaskCancelled() {
            super.onTaskCancelled();
            isContextGone();
        }

        private void showToast(final int stringId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PlaybackDialogs.showToastResId(stringId);
                }
            });
        }

        /**
         * Case-sensitive mapping: "cycle", "sequential", "single" and "random" map to play modes.
         * Blank or unknown text gives 0; for example "Random" gives 0.
         */
        private int parsePlayMode(String mode) {
            int playMode = 0;
            if (!StringUtils.isBlank(mode)) {
                if (mode.equals("cycle")) {
                    playMode = NeteaseMusicUtils.PLAY_MODE_LIST;
                } else if (mode.equals("sequential")) {
                    playMode = 4;
                } else if (mode.equals("single")) {
                    playMode = NeteaseMusicUtils.PLAY_MODE_SINGLE;
                } else if (mode.equals("random")) {
                    playMode = NeteaseMusicUtils.PLAY_MODE_RANDOM;
                }
            }
            return playMode;
        }

        private void isContextGone() {
            if (context instanceof RedirectActivity && !((Activity) context).isFinishing()) {
                ((Activity) context).finish();
            }
        }

        private void startPlayer(final Context target, final Serializable data, final String type,
                                 final int playMode) {
            // An empty list is dropped, but null data, as used for radio, passes through.
            if (data instanceof List && ((List) data).size() == 0) {
                return;
            }
            // Cancellation is checked only when posting; a runnable already queued still runs.
            if (isCancelled()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (VoiceResourceType.sourceSong.equals(type)
                            || VoiceResourceType.sourceLocal.equals(type)) {
                        // Starts at track index 0 with the parsed play mode.
                        PlayerActivity.startPlayer(target, data, 0, playMode,
                                2, null, false, 0, false, true);
                    } else if (VoiceResourceType.sourceFm.equals(type)) {
                        PlayerRadioActivity.launch(target);
                    }
                }
            });
        }

        private void openDetailPage(final Context target, final long id, final int type) {
            if (isCancelled()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any other type, including OPEN_MAIN, posts a runnable that does nothing.
                    if (type == OPEN_ALBUM) {
                        AlbumActivity.start(target, id);
                    } else if (type == OPEN_ARTIST) {
                        ArtistActivity.start(target, id);
                    } else if (type == OPEN_PLAYLIST) {
                        PlayListActivity.start(target, id);
                    }
                }
            });
        }
    }

    /**
     * Keys shared by the request map and the response JSON. keyEntity names both the entity object
     * and the value array inside it.
     */
    private static class VoiceKeys {
        public static String keyCode = "code";
        public static String keyCommands = "commands";
        public static String keyAction = "action";
        public static String keyPlayMode = "play_mode";
        public static String keyEntity = "entity";
        public static String keyType = "type";
        public static String keyResource = "resource";
        public static String keyParams = "params";
    }

    private static class VoiceResourceType {
        public static String sourceSong = "song";
        public static String sourceFm = "fm";
        public static String sourceArtist = "artist";
        public static String sourceAlbum = "album";
        public static String sourceToplist = "toplist";
        public static String sourcePlaylist = "playlist";
        public static String sourceLocal = "local";
        public static String sourceGeneral = "general";
        public static String sourceLocalChannel = "local_channel";
    }

    /**
     * Channel ids compared against the first value of a local_channel entity.
     */
    private static class VoiceEntityType {
        public static int typeRadio = 1;
        public static int typeFavorite = 2;
        public static int typeSong = 3;
        public static int typeLocal = 4;
        public static int typeRadioAlt = 5;
    }

    private static final String VOICE = "voice";
    private static final String VoiceResouceTypeDefault = "voice";
    /**
     * These values are compared only within this file. Their only requirement is that they differ
     * from one another.
     */
    private static final int OPEN_ARTIST = 60;
    private static final int OPEN_ALBUM = 3;
    private static final int OPEN_PLAYLIST = 0;
    private static final int OPEN_MAIN = Integer.MIN_VALUE;
}
