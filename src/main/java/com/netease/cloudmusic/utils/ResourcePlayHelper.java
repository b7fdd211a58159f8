/*
 * Caches per-resource counters and flags as one JSON string per resource id in a private
 * SharedPreferences file. Callers take an editor from createEditor, chain setters, then call
 * commit2, apply or save with the resource id. The editor merges its fields over the JSON already
 * stored for that id. getResourceInfo returns the raw string, or null when nothing is stored.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.cloudmusic.NeteaseMusicApplication;

public class ResourcePlayHelper {

    private static ResourcePlayHelper instance = null;

    private ResourcePlayHelper() {}

    public static synchronized ResourcePlayHelper getInstance() {
        if (instance == null) instance = new ResourcePlayHelper();
        return instance;
    }

    private SharedPreferences getPrefs() {
        return NeteaseMusicApplication.getInstance()
                .getSharedPreferences("resourceinfo_play_helper", Context.MODE_PRIVATE);
    }

    public void clearAll() {
        // commit is synchronous and removes the stored info of every resource at once.
        getPrefs().edit().clear().commit();
    }

    public ResourceInfoEditor createEditor() {
        return new ResourceInfoEditor(this);
    }

    public String getResourceInfo(long resourceId) {
        return getPrefs().getString(String.valueOf(resourceId), null);
    }

    /**
     * Pending changes live only in values; nothing is read or written until a save method runs,
     * and one editor can be saved to several ids.
     */
    public static class ResourceInfoEditor {

        public static class ResourceInfoKeys {
            public static String keySubscribedCount = "subscribedCount";
            public static String keySubscribed = "subscribed";
            public static String keyCommentCount = "commentCount";
            public static String keyPraiseCount = "praiseCount";
            public static String keyListenCount = "listenCount" ;
            public static String keyPraised = "praised";
            public static String keyResourceId = "resourceId";
        }

        private ResourcePlayHelper owner;
        private JSONObject values = new JSONObject();

        public ResourceInfoEditor(ResourcePlayHelper owner) {
            this.owner = owner;
        }

        public ResourceInfoEditor setSubscribedCount(int sb) {
            values.put(ResourceInfoKeys.keySubscribedCount, sb);
            return this;
        }

        public ResourceInfoEditor setCommentCount(int cm){
            values.put(ResourceInfoKeys.keyCommentCount, cm);
            return this;
        }

        public ResourceInfoEditor setPraiseCount(int pr) {
            values.put(ResourceInfoKeys.keyPraiseCount, pr);
            return this;
        }

        public ResourceInfoEditor setListenCount(int lc) {
            values.put(ResourceInfoKeys.keyListenCount, lc);
            return this;
        }

        public ResourceInfoEditor setPraised(boolean  pr){
            values.put(ResourceInfoKeys.keyPraised, pr);
            return this;
        }

        public ResourceInfoEditor setSubscribed(boolean  sb){
            values.put(ResourceInfoKeys.keySubscribed, sb);
            return this;
        }

        /**
         * setLiked, setLikedCount and setSubCount write the same keys as setPraised,
         * setPraiseCount and setSubscribedCount.
         */
        public ResourceInfoEditor setLiked(boolean liked) {
            return setPraised(liked);
        }

        public ResourceInfoEditor setLikedCount(int count) {
            return setPraiseCount(count);
        }

        public ResourceInfoEditor setSubCount(int count) {
            return setSubscribedCount(count);
        }

        /**
         * commit2 writes synchronously via commit; apply and save(long) hand the editor to
         * PrefsUtils.commitPreferences instead.
         */
        public void commit2(long resourceId) {
            save(true, resourceId);
        }

        public void apply(long resourceId) {
            save(false, resourceId);
        }

        public void save(long resourceId) {
            apply(resourceId);
        }

        private void save(boolean commit, long resourceId) {
            // Merge example: with {"praiseCount":3,"subscribed":true} stored and an editor holding
            // praiseCount 4, the result saved is {"praiseCount":4,"subscribed":true}; keys the
            // editor did not set are kept.
            String origin = owner.getResourceInfo(resourceId);
            String toSave = null;
            if (StringUtils.isNotBlank(origin)) {
                JSONObject jobj = JSON.parseObject(origin);
                if (jobj != null) {
                    String[] keyV = values.keySet().toArray(new String[0]);
                    for (int i = 0; i < keyV.length; i++) {
                        jobj.put(keyV[i], values.get(keyV[i]));
                    }
                    toSave = jobj.toJSONString();
                }
            }
            // When nothing usable is stored, or the stored text does not parse to an object, only
            // the editor's own values are written.
            if (toSave == null) {
                toSave = values.toJSONString();
            }
            if (StringUtils.isNotBlank(toSave)) {
                SharedPreferences.Editor e = owner.getPrefs().edit().putString(String.valueOf(resourceId), toSave);
                if (commit) {
                    e.commit();
                } else {
                    PrefsUtils.commitPreferences(e);
                }
            }
        }

    }

}
