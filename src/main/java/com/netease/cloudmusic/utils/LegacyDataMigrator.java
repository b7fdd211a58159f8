/*
 * Moves legacy on-disk data into newer stores and reports progress to a ProgressListener in fixed
 * shares. migrateLegacyData runs the download-manager import, then the playlist cache (share 5),
 * playlists (30), local music (30) and download images (10). Each step reports its whole share
 * even on empty input or early exit, so the listener's total stays the same whichever path is
 * taken. initThemeFolders and runPlayHistoryMigration are separate entry points that share no
 * state with that sequence.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LoadingActivity.ProgressListener;
import com.netease.cloudmusic.localmusic.LocalMusicDatabase;
import com.netease.cloudmusic.localmusic.LocalMusicManager;
import com.netease.cloudmusic.dao.PlaylistDao;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.virtual.LocalMusicInfo;
import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.meta.virtual.MyMusicEntry;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.theme.core.ThemeConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

 public class LegacyDataMigrator {
     /**
      * The order matters: the playlist cache migration runs outside the try and catches its own
      * errors, while an exception from migratePlaylists or migrateLocalMusic skips every later
      * step in the try, including the image flag and the image move.
      */
     public static void migrateLegacyData(ProgressListener onProgressListener) {
         NeteaseMusicApplication.getInstance().getDownloadManager().importLegacyData(onProgressListener);
         migratePlaylistCache(onProgressListener);
         try {
             migratePlaylists(onProgressListener);
             migrateLocalMusic(onProgressListener);
             // Setting the flag right before the call makes migrateDownloadImages pass its flag
             // check on this path; that method clears the flag only after its loop completes.
             AppPreferences.getPreferences().edit().putBoolean("needUpgradeDownloadImage", true).commit();
             migrateDownloadImages(onProgressListener);
         } catch (Throwable e) {
             e.printStackTrace();
         }
     }

     /**
      * 把当前用户的歌单文件迁移到 LocalMusicManager
      */
     private static void migratePlaylists(ProgressListener onProgressListener) {
         // These are declared outside the try so that the loop below can use them after the
         // guarded lookup.
         long userId;
         File[] plsVisited;
         int plCount = 0;
         try
         {
             if (SessionManager.getInstance().getProfile() == null) {
                 Log.d("migratePlaylist", "no user data exist");
                 onProgressListener.onProgress(30);
                 return;
             }
             userId = SessionManager.getInstance().getProfile().getUserId();
             plsVisited =new  File(NeteaseMusicUtils.getPlaylistDir(userId)).listFiles();
             // A null listing (missing directory or an I/O error) and an empty directory are
             // treated alike: the whole share of 30 is reported and nothing is migrated.
             if (plsVisited == null  || (plCount = plsVisited.length) == 0) {
                 Log.d("migratePlaylist", "no pl data exist");
                 onProgressListener.onProgress(30);
                 return;
             }
         }
         catch (Throwable e)
         {
             e.printStackTrace();
             onProgressListener.onProgress(30);
             return;
         }

         // Each file gets an equal slice of 30, for example 4 files give 7.5 each. The slice is
         // reported even when a file fails to parse, so the total still reaches 30.
         double percent = 30.0/(plCount == 0 ? 1 : plCount);
         for (File pl : plsVisited) {
             try {
                 PlayList play = (PlayList) NeteaseMusicUtils.readSerializedObject(NeteaseMusicApplication.getInstance(), pl.getAbsolutePath(), false);
                 if (play != null) {
                     LinkedHashMap<Long, MusicExtraInfo> extraInfoMap = new LinkedHashMap<>();

                     // Each track is stamped with version 1, and its position in the list is kept
                     // in a map keyed by track id; a duplicate id keeps only the last index.
                     for (int i = 0; i < play.getMusics().size(); i++) {
                         MusicInfo musicInfo = play.getMusics().get(i);
                         musicInfo.setVersion(1);
                         MusicExtraInfo info = new MusicExtraInfo();
                         info.index = i;
                         info.version = 1;
                         extraInfoMap.put(musicInfo.getId(), info);
                     }

                     // The cover doc id is derived from the old cover URL before the playlist is
                     // handed to LocalMusicManager together with the track map.
                     play.setCoverDocId(ImageUrlUtils.parseIdFromUrl(play.getCoverUrl()));
                     play.setTrackInfoMaps(extraInfoMap);
                     LocalMusicManager.getInstance().syncPlayListTracks(play, true, userId, null);
                 } else {
                     Log.d("migratePlaylist", "pl null ");
                 }
                 Log.d("migratePlaylist", "delta : " + percent);
             } catch (Throwable e)
             {
                 e.printStackTrace();
             }

             onProgressListener.onProgress(percent);
         }
     }

     /**
      * 更新下载页面图片，搬迁到 ImageUrlUtils.getCachePathByUrl
      */
     public static void migrateDownloadImages(ProgressListener onProgressListener) {
         // When the flag is unset (already migrated, or never requested), the step reports its
         // full share of 10 and does nothing.
         boolean needUpgrade = AppPreferences.getPreferences().getBoolean("needUpgradeDownloadImage", false);
         if (!needUpgrade) {
             onProgressListener.onProgress(10);
             return;
         }

         File imgDir = new File(AppConstants.IMAGE_DIR);
         File cacheDir = new File(AppConstants.BLUR_DIR);

         // An unreadable source directory or a non-writable destination skips the move but still
         // reports the share.
         if (!imgDir.exists() || !imgDir.canRead() || !cacheDir.canWrite()) {
             // 没有子目录，读sdcard权限可用性
             onProgressListener.onProgress(10);
             return;
         }

         ArrayList<LocalMusicInfo> infos = NeteaseMusicApplication.getInstance().getDownloadManager().getFinishedTracks();
         int size = infos.size();
         double percent;
         if (size == 0) {
             onProgressListener.onProgress(10);
             percent = 0;
         } else {
             // Each finished track gets 10 / size, for example 4 tracks give 2.5 each. With no
             // tracks, 10 is reported once and the loop does not run.
             percent = 10.0 / size;
         }

         String imageUrl;
         String blurUrl;
         long imageDocId;
         File oriFile;
         for (MusicInfo track : infos) {
             imageDocId = track.getAlbum().getImageDocId();
             blurUrl = track.getAlbum().getBlurImage();
             imageUrl = ImageUrlUtils.buildCdnUrl(imageDocId);

             oriFile = new File(AppConstants.getImageFilePath(imageUrl));
             // When no file exists under the first URL's path, the same URL is tried again with
             // the other of the two image hosts swapped in.
             if (!oriFile.exists()) {
                 // 换另一个图片域名再找一次
                 if (imageUrl.contains("p1.cdn.example")) {
                     imageUrl = imageUrl.replace("p1.cdn.example", "p2.cdn.example");
                 } else if (imageUrl.contains("p2.cdn.example")) {
                     imageUrl = imageUrl.replace("p2.cdn.example", "p1.cdn.example");
                 }
                 oriFile = new File(AppConstants.getImageFilePath(imageUrl));
             }
             // The original file is deleted only when the copy reports success, so a failed copy
             // leaves the source in place.
             if (oriFile.exists() && TextFileUtils.copyFile(oriFile.getAbsolutePath(), ImageUrlUtils.getCachePathByUrl(imageUrl), true)) {
                 oriFile.delete();
             }

             // The blur image is moved the same way, but without the host fallback.
             oriFile = new File(AppConstants.getImageFilePath(blurUrl));
             if (oriFile.exists() && TextFileUtils.copyFile(oriFile.getAbsolutePath(), ImageUrlUtils.getCachePathByUrl(blurUrl), true)) {
                 oriFile.delete();
             }
             if (onProgressListener != null) {
                 onProgressListener.onProgress(percent);
             }
         }
         // The flag is cleared only after every track has been processed, so an exception in the
         // loop leaves it set and the move is retried on the next call.
         AppPreferences.getPreferences().edit().putBoolean("needUpgradeDownloadImage", false).commit();
     }


     /**
      * 本地音乐从db到LocalMusicManager
      */
     private static void migrateLocalMusic(ProgressListener onProgressListener) {
         HashSet<Long> deletedSongs = LocalMusicDatabase.getInstance().getDeletedIds();

         List<LocalMusicInfo> localMusicList = LocalMusicDatabase.getInstance().getLocalMusic(null);

         HashMap<Long, Long> localMatchMap = LocalMusicDatabase.getInstance().getMatchMusicMap();

         List<LocalMusicInfo> downloads = NeteaseMusicApplication.getInstance().getDownloadManager().getFinishedTracks();

         // Keying the finished downloads by file path allows each local entry to be checked for a
         // matching download in constant time.
         Map<String, MusicInfo> downloadsPathsMap = new HashMap<>();

         for (MusicInfo info : downloads) {
             downloadsPathsMap.put(((LocalMusicInfo) info).getFilePath(), info);
         }
         // Same scheme as the other steps: 30 is split evenly over the entries, or reported once
         // when the list is empty.
         int localCount = localMusicList.size();
         double persent;
         if (localCount == 0) {
             onProgressListener.onProgress(30);
             persent = 0;
         } else {
             persent = 30.0 / localCount;
         }
         for (LocalMusicInfo localInfo : localMusicList) {
             boolean isLocal = false;
             if (downloadsPathsMap.containsKey(localInfo.getFilePath())) {
                 isLocal = true;
             } else { // 按文件名匹配下载目录里已不存在的音乐
                 // As a fallback, the key is rebuilt from the bare file name; it counts as a
                 // download only if the old path lies under one of the two legacy music folders
                 // and that file no longer exists.
                 String newPath = AppConstants.buildMusicKey(TextFileUtils.getFileName(localInfo.getFilePath()), 0, 0);
                 if (downloadsPathsMap.containsKey(newPath) && (localInfo.getFilePath().contains("/netease/cloudmusic/Music/") || localInfo.getFilePath().contains("/Android/data/com.netease.cloudmusic/files/Documents/Music/")) && !new File(localInfo.getFilePath()).exists()) {
                     isLocal = true;
                 }
             }

             // Downloads keep their own match id as the real one. Other entries take both ids from
             // the database match map, and when the map has no entry they keep what they had.
             if (isLocal) {
                 localInfo.setRealMatchId(localInfo.getMatchId());
             } else { // 用db记录的匹配关系
                 Long realMatchId = localMatchMap.get(localInfo.getId());
                 if (realMatchId != null) {
                     localInfo.setMatchId(realMatchId);
                     localInfo.setRealMatchId(realMatchId);
                 }
             }

             // Negative match ids are clamped to 0, which keeps them out of the match-file lookup
             // below (it needs a value above 0).
             if (localInfo.getMatchId() < 0) {
                 localInfo.setMatchId(0);
             }

             // Only non-downloaded entries with no album id and a positive match id are filled in
             // from the serialized match file; if that file can't be read, both match ids are
             // reset to 0.
             if (localInfo.getAlbum().getId() == 0 && localInfo.getMatchId() > 0 && !isLocal) {
                 // 本地匹配但没有下载，从匹配文件，更新信息
                 MusicInfo matchInfo = (MusicInfo) NeteaseMusicUtils.readSerializedObject(NeteaseMusicApplication.getInstance(), AppConstants.buildMatchPath(localInfo.getMatchId()), false);
                 if (matchInfo != null) {
                     localInfo.setMvId(matchInfo.getMvId());
                     localInfo.setArtists(matchInfo.getArtists());
                     localInfo.setAlbum(matchInfo.getAlbum());
                     localInfo.setAlias(matchInfo.getAlias());
                 } else { // 没有匹配文件，清除匹配关系
                     localInfo.setMatchId(0);
                     localInfo.setRealMatchId(0);
                 }
             }

             // The deleted-ids set comes from the database, so entries removed there are saved
             // with their deleted state.
             LocalMusicManager.getInstance().saveLocalMusic(localInfo, deletedSongs.contains(localInfo.getId()), isLocal);
             onProgressListener.onProgress(persent);
         }
     }

     /**
      * 升级列表的缓存
      * <p>
      * /data/data/$package/shared_prefs/playlist_cache_$uid.xml
      * 迁移到 IdentifyResultCache
      * <p>
      * 旧缓存里的(account_record.xml)的phone_num要更新到新的(login_record.xml)
      */
     private static void migratePlaylistCache(ProgressListener onProgressListener) {
         // Progress bookkeeping: pendingCount is the part of the share of 5 not yet reported. On
         // an exception it is copied to loadCount and reported at the end. For example, a failure
         // in saveMyMusicEntries comes after 1 was reported, so 4 more is sent and the total is
         // still 5.
         int loadCount = 0;      // 出错时补报的进度
         int pendingCount = 5;   // 尚未上报的进度
         try {
             // A missing profile throws here; the catch then reports the full 5.
             long userId = SessionManager.getInstance().getProfile().getUserId();
             List<MyMusicEntry> toBeUpdate = new ArrayList<MyMusicEntry>();
             String prefName = "playlist_cache_" + userId;
             File prefFile = getSharedPrefsFile(prefName);
             // Even when the current user's file is absent, every playlist_cache_ file in the
             // directory is removed.
             if (!prefFile.exists()) {
                 onProgressListener.onProgress(5);
                 deletePlaylistCacheFiles(prefFile);
                 return;
             }

             Context context = NeteaseMusicApplication.getInstance();
             SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
             Map<String, ?> maps = sp.getAll();
             for (String k : maps.keySet()) {
                 // The cacheTime key and the Long.MAX_VALUE key are not entries and are skipped;
                 // values that are not strings, or that fail to parse, are dropped.
                 if (k.equals("cacheTime") || k.equals(String.valueOf(Long.MAX_VALUE))) {
                     continue;
                 }

                 Object value = maps.get(k);
                 if (value instanceof String) {
                     MyMusicEntry entry = parseMyMusicEntry((String) value);
                     if (entry != null) {
                         int type = entry.getType();
                         // Type 2 and 3 entries get the current user's id on their creator, since
                         // parseMyMusicEntry builds the creator from a nickname only.
                         if (type == 2 || type == 3) {
                             entry.getCreateUser().setUserId(userId);
                         }
                         toBeUpdate.add(entry);
                     }
                 }
             }

             // The entries are sorted ascending by their order field before saving; a null entry
             // compares equal to anything.
             Collections.sort(toBeUpdate, new Comparator() {
                 @Override
                 public int compare(Object o1, Object o2) {
                     return compareEntries((MyMusicEntry) o1, (MyMusicEntry) o2);
                 }

                 public int compareEntries(MyMusicEntry entry1, MyMusicEntry entry2) {
                     if (entry1 == null || entry2 == null) {
                         return 0;
                     }

                     return entry1.getOrder() - entry2.getOrder();
                 }
             });

             onProgressListener.onProgress(1);
             pendingCount = 4;

             IdentifyResultCache.saveMyMusicEntries(userId, toBeUpdate);

             onProgressListener.onProgress(4);
             pendingCount = 0;

             // The old preferences are cleared before the files are deleted, and the delete
             // removes every playlist_cache_ file, not only this user's.
             sp.edit().clear().commit();
             deletePlaylistCacheFiles(prefFile);

             // A non-empty phone_num is copied into login_record; the old account_record is then
             // cleared and deleted whether or not a number was present.
             File accountPrefFile = getSharedPrefsFile("account_record");
             if (accountPrefFile.exists()) {
                 SharedPreferences oldSp = context.getSharedPreferences("account_record", Context.MODE_PRIVATE);
                 String phoneNum = oldSp.getString("phone_num", null);
                 if (!TextUtils.isEmpty(phoneNum)) {
                     SharedPreferences newSp = context.getSharedPreferences("login_record", Context.MODE_PRIVATE);
                     newSp.edit().putString("phone_num", phoneNum).commit();
                 }
                 oldSp.edit().clear().commit();
                 accountPrefFile.delete();
             }
         } catch (Throwable e) {
             e.printStackTrace();
             loadCount = pendingCount;
         }

         if (loadCount > 0) {
             onProgressListener.onProgress(loadCount);
         }
     }

     // 删除所有 playlist_cache_ 开头的缓存文件
     private static void deletePlaylistCacheFiles(File prefFile) {
         // The parent of the given file is the shared_prefs directory, so the listing covers all
         // users' cache files.
         File folder = prefFile.getParentFile();
         File[] fileList = folder.listFiles(new FilenameFilter() {
             @Override
             public boolean accept(File dir, String name) {
                 return name.startsWith("playlist_cache_");
             }
         });

         if (fileList != null && fileList.length > 0) {
             for (File f : fileList) {
                 if (f != null) {
                     f.delete();
                 }
             }
         }
     }

     /**
      * Returns null when any required key (id, name, trackNum, trackUpdateTime,
      * trackNumberUpdateTime, creatorName, type) is missing or mistyped. coverUrl, progress and
      * order are optional, and progress and order default to 0.
      */
     private static MyMusicEntry parseMyMusicEntry(String value) {
         MyMusicEntry entry = null;
         try {
             JSONObject jsonObject = new JSONObject(value);
             PlayList playList = new PlayList();
             playList.setId(jsonObject.getLong("id"));
             playList.setName(jsonObject.getString("name"));
             playList.setMusicCount(jsonObject.getInt("trackNum"));
             playList.setTrackUpdateTime(jsonObject.getLong("trackUpdateTime"));
             playList.setTrackNumberUpdateTime(jsonObject.getLong("trackNumberUpdateTime"));

             Profile profile = new Profile();
             profile.setNickname(jsonObject.getString("creatorName"));
             playList.setCreateUser(profile);

             // The cover doc id is parsed only from a non-empty URL; a null or empty cover leaves
             // it unset.
             if (!jsonObject.isNull("coverUrl")) {
                 String coverUrl = jsonObject.getString("coverUrl");
                 playList.setCoverUrl(coverUrl);
                 if (!TextUtils.isEmpty(coverUrl)) {
                     playList.setCoverDocId(ImageUrlUtils.parseIdFromUrl(coverUrl));
                 }
             }

             int type = jsonObject.getInt("type");
             // Type 4 marks the playlist as subscribed; the type is also stored on the entry
             // itself.
             if (type == 4) {
                 playList.setSubscribed(true);
             }

             entry = new MyMusicEntry(playList, false, type);
             entry.setProgress(jsonObject.optInt("progress"));
             entry.setOrder(jsonObject.optInt("order", 0));
         } catch (JSONException e) {
             e.printStackTrace();
         }

         return entry;
     }

     /**
      * Builds the path where the platform keeps the XML file for the named preferences, so the
      * file can be tested for existence and deleted directly.
      */
     private static File getSharedPrefsFile(String name) {
         return new File(NeteaseMusicApplication.getInstance().getApplicationInfo().dataDir + File.separator + "shared_prefs" + File.separator + name + ".xml");
     }

     public static void initThemeFolders() {
         // Every subdirectory of the theme folder gets an empty theme_info file; createNewFile
         // leaves an existing file untouched.
         File folder = new File(ThemeConstants.THEME_DIR);

         if (folder.exists()) {
             File[] dirs = folder.listFiles();
             if (dirs != null) {
                 for (File f : dirs) {
                     if (f.isDirectory()) {
                         File confFile = new File(f, "theme_info");
                         try {
                             confFile.createNewFile();
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                     }
                 }
             }
         }

         // The track update time is reset whether or not the theme folder exists.
         PlaylistDao.getInstance().resetTrackUpdateTime();
     }

     // 刷播放历史
     public static void runPlayHistoryMigration() {
         migratePlayHistory();
     }

     // -- 移除老数据

     // 把旧的播放历史文件迁移到 LocalMusicManager
     private static void migratePlayHistory() {
         File folder = new File(AppConstants.PLAY_HISTORY_DIR);
         File[] files = folder.listFiles();

         if (files != null) {
             // Arrays.asList is a view over the array, so sorting infoList also reorders files,
             // oldest modification first.
             List<File> infoList = Arrays.asList(files);
             Collections.sort(infoList, new Comparator() {
                 @Override
                 public int compare(Object o1, Object o2) {
                     return compareFiles((File) o1, (File) o2);
                 }

                 public int compareFiles(File lhs, File rhs) {
                     // The long difference is reduced to its sign rather than cast to int, so
                     // large time gaps can't overflow into the wrong order.
                     long diff = lhs.lastModified() - rhs.lastModified();
                     return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                 }
             });

             List<MusicInfo> data = new ArrayList<MusicInfo>();
             for (File f : infoList) {
                 LocalMusicInfo info = JsonFileUtils.parseObjectFromFile(LocalMusicInfo.class, f.getPath());
                 if (info != null) {
                     // A null file path is replaced with an empty string before saving; files that
                     // fail to parse are skipped.
                     if (info.getFilePath() == null) {
                         info.setFilePath("");
                     }
                     NeteaseMusicUtils.logDebug("play history", "tran form data " + info.getMusicName());
                     data.add(info);
                 }
             }
             if (data.size() > 0) {
                 // All files, including ones that failed to parse, and then the folder itself are
                 // deleted only when at least one entry parsed and the save reports success.
                 if (LocalMusicManager.getInstance().savePlayHistory(data)) {
                     for (File file : files) {
                         file.delete();
                     }

                     folder = new File(AppConstants.PLAY_HISTORY_DIR);
                     if (folder.exists()) {
                         folder.delete();
                     }
                 }
             }
         }
     }
 }
