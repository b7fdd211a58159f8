/*
 * Matches local songs that have no match id against the server catalog in batches, rewrites each
 * matched song through LocalMusicManager, and reports whether anything changed. runInBackground
 * builds one JSON request per batch, keyed by each song's list index, and maps the answers back to
 * local ids. matchCallback hears the outcome on the worker thread, and resultCallback hears it on
 * the main thread through onResult. enableForce and setMatchCallback take effect only if called
 * before start.
 */
package com.netease.cloudmusic.task;

import android.content.Context;

import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMusicMatchTask extends NeteaseAsyncTask<List<LocalMusicInfo>, Boolean, Boolean> {
    public static interface MatchCallback {
        public void onMatch(boolean updated,Context context);
    }
    
    public static interface MatchResultCallback {
        public void onMatchResult(boolean updated,Context context);
    }

    private MatchCallback matchCallback;
    private MatchResultCallback resultCallback;
    private List<LocalMusicInfo> localMusics;
    private boolean force=false;

    public LocalMusicMatchTask(Context context, MatchResultCallback callback) {
        // A null loading text with isLocalMusic set means no dialog, so matching runs silently.
        super(context,null,true);
        this.resultCallback = callback;
    }

    public void enableForce() {
        this.force = true;
    }
    
    public void setMatchCallback(MatchCallback callback) {
        this.matchCallback = callback;
    }

    @Override
    protected Boolean runInBackground(List<LocalMusicInfo>... params) {
        // Only the first list is used. persistId is the song's index in it, and persist2Id turns
        // server answers back into local ids.
        localMusics = params[0];
        JSONArray reqArray = new JSONArray();
        Map<Integer, Long> persist2Id = new HashMap<Integer, Long>();
        boolean updated = false;
        int i = 0;
        while (i < localMusics.size()) {
            // Checked once per song, so a cancel stops before the next song, and batches already
            // applied stay applied.
            if (this.isCancelled()) {
                return false;
            }
            LocalMusicInfo info = localMusics.get(i);
            if (info.getMatchId() <= 0) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("title", info.getMusicName());
                    item.put("artist", info.getSingerName());
                    // Integer division, so a duration of 215999 is sent as 215.
                    item.put("duration", info.getDuration() / 1000);
                    item.put("album", info.getAlbumName());
                    item.put("persistId", i);
                    persist2Id.put(i, info.getId());
                    reqArray.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            i++;
            // unmatched songs are sent in batches of up to 100 entries
            if (i % 100 == 0 || i == localMusics.size()) {
                if (reqArray.length() == 0) {
                    // A batch whose songs were all matched sends nothing, and the empty array
                    // needs no reset.
                    continue;
                }
                Map<Integer, MusicInfo> matchesMap;
                try {
                    matchesMap = ApiClient.getInstance().matchMusics(reqArray.toString(), this.force);
                } catch (Throwable e) {
                    if (matchCallback != null) {
                        matchCallback.onMatch(false,context);
                    }
                    return false;
                }
                for (Integer persistId : matchesMap.keySet()) {
                    // Ids the server returns that were not sent are ignored. Removing a handled id
                    // keeps a repeated answer in a later batch from rebuilding the same song
                    // twice.
                    if (persist2Id.containsKey(persistId)) {
                        LocalMusicManager.getInstance().rebuildLocalMusic(persist2Id.get(persistId),
                                matchesMap.get(persistId).getId(), 0, matchesMap.get(persistId));
                        persist2Id.remove(persistId);
                        updated = true;
                    }
                }
                reqArray=new JSONArray();
            }
        }        
        if (matchCallback != null) {
            matchCallback.onMatch(updated,context);
        }
        return updated;
    }

    @Override
    protected void onResult(Boolean updated) {
        if (resultCallback != null) {
            resultCallback.onMatchResult(updated,context);
        }
    }
}
