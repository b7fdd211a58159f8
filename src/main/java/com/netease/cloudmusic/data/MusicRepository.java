package com.netease.cloudmusic.data;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseIntArray;

import com.netease.cloudmusic.annotation.CachedMethod;
import com.netease.cloudmusic.task.LikeTask;
import com.netease.cloudmusic.fragment.MainPagerRcmdFragment;
import com.netease.cloudmusic.meta.ActivityDetail;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.Artist;
import com.netease.cloudmusic.meta.ArtistInfoGroup;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.meta.Billboard;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.GenericArtist;
import com.netease.cloudmusic.meta.HotSearchInfo;
import com.netease.cloudmusic.meta.LiveInfo;
import com.netease.cloudmusic.meta.LiveToplist;
import com.netease.cloudmusic.meta.LyricInfo;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MainPagerRcmdEntryGroup;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.MusicRewardInfo;
import com.netease.cloudmusic.meta.NearbyTrack;
import com.netease.cloudmusic.meta.NewForwardData;
import com.netease.cloudmusic.meta.NewRadioAndProgramGroup;
import com.netease.cloudmusic.meta.PageValue;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.PlayListSimple;
import com.netease.cloudmusic.meta.PrivateMessage;
import com.netease.cloudmusic.meta.PrivateMessageDetail;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.meta.Radio;
import com.netease.cloudmusic.meta.RadioCategory;
import com.netease.cloudmusic.meta.RcmdTag;
import com.netease.cloudmusic.meta.SportFM;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.TrackActivity;
import com.netease.cloudmusic.meta.UniqueResourceEntry;
import com.netease.cloudmusic.meta.UserTrack;
import com.netease.cloudmusic.meta.virtual.ConcertInfo;
import com.netease.cloudmusic.meta.virtual.ExternalFriend;
import com.netease.cloudmusic.meta.virtual.InviteFriendEntry;
import com.netease.cloudmusic.meta.virtual.ListViewStatus;
import com.netease.cloudmusic.meta.virtual.MainPagerRcmdGridEntry;
import com.netease.cloudmusic.meta.virtual.MusicExtraInfo;
import com.netease.cloudmusic.meta.virtual.NewAlbumsEntry;
import com.netease.cloudmusic.meta.virtual.ProgramBitrateInfo;
import com.netease.cloudmusic.meta.virtual.RadioAndPrgSpotEntry;
import com.netease.cloudmusic.meta.virtual.RewardGiftInfo;
import com.netease.cloudmusic.meta.virtual.RewardGiftShareInfo;
import com.netease.cloudmusic.meta.virtual.RewardInfo;
import com.netease.cloudmusic.meta.virtual.RewardedPeopleRankInfo;
import com.netease.cloudmusic.meta.virtual.SongPrivilege;
import com.netease.cloudmusic.meta.virtual.SongUrlInfo;
import com.netease.cloudmusic.meta.virtual.TagsEntry;
import com.netease.cloudmusic.meta.virtual.VideoInfo;
import com.netease.cloudmusic.module.alarm.AlarmInfo;
import com.netease.cloudmusic.module.datapackage.DataPackageStatus;
import com.netease.cloudmusic.module.poststatus.LyricsSource;
import com.netease.cloudmusic.module.transfer.upload.nos.UploadInfo;
import com.netease.cloudmusic.theme.core.ThemeInfo;
import com.netease.mam.org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every method here is implicitly public and abstract, so implementations cannot narrow
 * visibility. Only the methods that declare IOException or JSONException may pass those checked
 * exceptions to callers.
 */
public interface MusicRepository {
    int getTrackCount(long userId);

    PlayList getPlaylist(long id);

    boolean isBlocked(long id);

    int getSongCount(long userId);

    int getLevel(long id);

    boolean isExpired(long id);

    PlayList getPlaylistById(long id);

    LongSparseArray<SongPrivilege> getSongPrivilegesById(long songId);

    PlayList getPlaylistDetail(long id);

    List<ProgramBitrateInfo> getProgramBitrates(long id);

    LiveToplist getLiveToplist(long id);

    int getCount(long id);

    void delete(long id);

    void hide(long id);

    List<ConcertInfo> getConcerts(long id);

    List<Long> getIds(long songId);

    /**
     * This method declares both IOException and JSONException, so callers must catch or rethrow
     * each. The layout of the returned array is not fixed by this signature.
     */
    Object[] fetchExtras(long id) throws IOException, JSONException;

    ThemeInfo getThemeInfo(long id);

    int getLevelById(long id);

    int getRank(long songId);

    List<Profile> getUsers(long type);

    Subject getSubject(long id);

    String getTextById(long id);

    int getCountForId(long id);

    List<ArtistInfoGroup> getArtistInfoGroups(long id);

    /**
     * An implementation can surface IOException and JSONException here but no other checked
     * exception.
     */
    JSONArray fetchJsonList(long id) throws IOException, JSONException;

    int insertRecord(int total, int size, long id, String extra);

    int updateCount(int total, long id);

    int updateLocation(long songId, double latitude, double longitude);

    int submitRecord(long id, long key, long time, int type, String name, long extra);

    int updateByIds(long id, long key, String value);

    int loadPage(long id, long key, boolean flag, PageValue page);

    int savePage(long nameId, PageValue page);

    int saveName(long nameId, String key);

    int saveNameWithType(long nameId, String key, int type);

    int sendPrivateMessage(long nameId, String key, String content, String extra, long total, String name, String status, List<PrivateMessageDetail> list);

    int saveNames(long id, List<String> names);

    int submit(LikeTask.LikeType type);

    int updateRadio(Radio radio, int type);

    int addPlayRecord(String name, long id, int total, long extra);

    int addRecord(String name, long id, long key);

    int addUserAction(String actionId, long date, String action, boolean flag, String remark);

    @CachedMethod
    int queryCached(String name, String query);

    int addSongToPlaylist(String name, String key, int total, int size, int page, long id, PageValue index);

    /**
     * The extra String changes the parameter list, so this is a separate method from queryCached
     * rather than an overload of the same signature.
     */
    @CachedMethod
    int queryCachedPair(String name, String query, String value);

    @CachedMethod
    int queryCachedTriple(String name, String query, String value, String extra);

    /**
     * The int is the fifth of six arguments. Moving it into a String slot fails to compile, but
     * swapping any two String arguments compiles silently.
     */
    @CachedMethod
    int queryCachedSix(String name, String query, String first, String second, int num, String third);

    /**
     * The parameter is an ArrayList rather than a List, so callers holding another list type must
     * copy into an ArrayList first.
     */
    int addIds(ArrayList<Long> ids, boolean flag);

    int addAll(Collection<Long> ids);

    int addAllTo(Collection<Long> ids, long id);

    /**
     * A HashSet argument cannot hold duplicate ids, so duplicates are already gone before the
     * call.
     */
    int addIdSet(HashSet<Long> ids);

    int addIdSetFlag(HashSet<Long> ids, boolean flag);

    /**
     * Both lists have the type List<Long>, so passing them in reversed order still compiles. The
     * names newList and oldList are the only guard.
     */
    int syncPlaylist(List<Long> newList, List<Long> oldList, long id, String name, Map<Long, List<Long>> mapping);

    /**
     * This returns long, unlike the int results of most write calls here.
     */
    long createPlaylist(String title, String description, ArrayList<Long> ids, long userId, long privacy, long category, long origin, ArrayList<Integer> trackCounts);

    /**
     * RequestCallback is the only parameter through which an HttpUriRequest reaches callers of
     * this interface.
     */
    LongSparseArray<SongUrlInfo> fetchSongUrls(List<Long> ids, int size, List<Long> otherIds, boolean flag, RequestCallback callback);

    Pair<Integer, String> fetchPair(long id, int type, String name, long total);

    Artist getArtist(long id);

    LyricInfo parseLyric(LyricInfo lyricInfo);

    LyricInfo parseLyricWithId(LyricInfo lyricInfo, long id);

    MusicInfo buildMusicInfo(String name, String title, String source, int size, List<byte[]> bytes);

    PageValue fetchPage(long key, int page, String cacheKey, boolean enabled, int size, int total);

    /**
     * The LinkedHashMap parameters fix iteration to insertion order, so entries keep the order the
     * caller added them in. A plain HashMap will not compile here.
     */
    PlayList buildPlaylist(long type, long sub, LinkedHashMap<Long, MusicExtraInfo> extras, LinkedHashMap<Long, Integer> indices, LongSparseArray<SongPrivilege> privileges);

    Profile updateProfile(Profile profile, String[] fields);

    PushMessage getPushMessage(boolean flag);

    Radio getRadio(String name, long id, String param, long total, PageValue page);

    SportFM getSportFm(List<Long> ids, int total, int size, int page, int level, int limit);

    UserTrack getUserTrack(long id, long key);

    UserTrack updateUserTrack(String type, int code, UserTrack extra);

    SongUrlInfo getSongUrl(long songId, int timeout, long bitrate, boolean flag);

    VideoInfo getVideo(long id, int category, boolean flag);

    Object fetchObject(int type, long id, String name);

    Object fetchObjectWithIds(int type, long id, String name, List<Long> idsA, List<Long> idsB);

    String uploadImage(Bitmap bitmap);

    String uploadImageWithId(Bitmap bitmap, long id);

    String uploadImagePaged(Bitmap bitmap, PageValue page);

    String getKeyValue(String key, int total, long value);

    ArrayList<Comment> getComments(String key, int sort, int version, PageValue extra);

    HashMap<String, List<Radio>> getRadioMap(int total, long id, PageValue page);

    HashMap<String, ArrayList<Comment>> getCommentMap(String key, long id, int version, int size, long otherId, PageValue page, long extra);

    List<Pair<String, String>> getStringPairs();

    List<NearbyTrack> getNearbyTracks(double lat, double lng, int format);

    List<NearbyTrack> getNearbyTracksFiltered(double lat, double lng, int format, int version, int size, String key, int type, PageValue page);

    List<MusicInfo> getMusicListByType(int type);

    List<Artist> getArtists(int type, int total, int size, int category, PageValue page);

    List<Profile> getProfiles(int type, int total, int category, PageValue page);

    List<ExternalFriend> getExternalFriends(int type, int total, PageValue page);

    List<Profile> getProfilesDual(int type, int total, PageValue page, PageValue extra);

    List<MV> getMvsFiltered(int total, int size, Map<String, List<String>> filters, Map<String, String> params, PageValue page, boolean flag);

    List<Profile> getProfilesByType(int type, PageValue page);

    List<MusicRewardInfo> getRewards(int type, boolean flag, int total, int size);

    List<Long> getIdList(long id, int size);

    List<MV> getMvs(long id, int total, int size);

    List<Radio> getRadios(long id, int type, int total, int size, PageValue page);

    List<Pair<String, List<Album>>> getAlbumPairs(long id, int total, int size, long extra, PageValue page);

    List<MusicInfo> getMusicByPage(long type, int total, int category, PageValue page);

    List<Album> getAlbums(long type, int total, int size, PageValue page, boolean flag);

    List<Profile> getProfilesFlag(long type, int total, int size, boolean flag, PageValue page);

    List<Profile> getProfilesFlags(long type, int total, int size, boolean flag, PageValue page, boolean extra);

    List<Program> getPrograms(long id, int total, int size, boolean flag, boolean enabled, PageValue page);

    List<Object> getObjectList(long id, int query, int total, int[] categories);

    List<Profile> getProfilesPaged(long id, int total, PageValue page);

    List<MusicInfo> getMusicByName(long id, int size, String name);

    List<MusicInfo> getMusicByNameFiltered(long type, int status, String name, boolean flag, PageValue page);

    List<PrivateMessageDetail> getPrivateMessageDetails(long id, long key, int size, PageValue page);

    List<Profile> getProfilesById(long id, long key, PageValue page);

    List<Profile> getProfilesWithOptions(long type, long category, boolean flag, int total, int size, int platform, PageValue page);

    List<UserTrack> getUserTracks(long id, boolean flag, int total, PageValue page);

    /**
     * SparseIntArray maps int keys to int values without boxing either side.
     */
    List<Billboard> getBillboards(SparseIntArray ids);

    List<TrackActivity> getTrackActivities(SparseIntArray counts, int total, int actualTotal, int category, PageValue page);

    List<Radio> getRadiosByCategory(SparseIntArray counts, long id, int type, int total, int size, PageValue page);

    List<RadioAndPrgSpotEntry> getRadioSpots(PageValue page, int num);

    List<String> getStringList(String key);

    List<PlayListSimple> getPlaylistsByTag(String tag, int total, int size, PageValue page, List<String> tags, boolean flag);

    List<PlayListSimple> getPlaylistsWithTags(String tag, int total, PageValue page, boolean flag, List<TagsEntry> tags);

    List<TrackActivity> getTrackActivityList(String type, int total, ListViewStatus status);

    /**
     * The wildcard result lets callers read elements only as Object. Adding anything but null does
     * not compile.
     */
    List<?> getFilteredList(String name, boolean flag, int total, int size, int page, List<String> params, List<Radio> radios);

    /**
     * Callers must handle both IOException and JSONException.
     */
    List<MusicInfo> getMusicByIds(List<Long> ids, int type) throws IOException, JSONException;

    List<UserTrack> getUserTracksFromActivities(List<TrackActivity> activities, String type, long id, int total, int size, boolean flag, PageValue page);

    List<MainPagerRcmdEntryGroup> buildRcmdEntryGroups(List<MainPagerRcmdFragment.MainRcmdType> originList, List<MainPagerRcmdGridEntry> entries);

    List<NewRadioAndProgramGroup> getRadioAndProgramGroups(List<RadioCategory> categories, List<String> names, boolean flag, boolean enabled, int total, int size,
            PageValue page, RadioAndPrgSpotEntry spotEntry);

    /**
     * Both arguments are plain Maps, so unlike buildPlaylist no iteration order is required of
     * callers.
     */
    List<MusicInfo> getMusicByPrivilege(Map<Long, Integer> indices, Map<Long, SongPrivilege> privileges);

    List<String> getStringListFlag(boolean flag, String name);

    List<Object> getObjectsByFlags(boolean flag, boolean enabled, String[] keys);

    List<MusicInfo> parseMusicBytes(boolean flag, byte[] bytes);

    List<NewAlbumsEntry> getNewAlbums(int[] exclude, PageValue page, int size);

    Map<String, Object> getParamMap(int total, int size);

    Map<String, InviteFriendEntry> mapInviteFriends(int type, List<InviteFriendEntry> list);

    /**
     * This declares IOException and JSONException, which callers must handle.
     */
    Map<String, String> getStringMap(long songId, boolean flag) throws IOException, JSONException;

    Map<Integer, PlayList> getPlaylistMap(String key, int size);

    Map<Integer, Comment> getCommentsMap(String key, long id, int version, long size, String name, PageValue page);

    Map<Integer, Comment> getCommentsMapByKey(String key, long id, int version, String name, PageValue page);

    Map<Integer, MusicInfo> getMusicMap(String key, boolean flag);

    Map<String, String> buildSyncParams(boolean enabled, List<Long> newList, List<Long> oldList, long type, Set<Long> ids, boolean flag1, boolean flag2);

    void setLocation(double latitude, double longitude);

    void logEvent(long id, int type, String name, int total, int size);

    void attachActivity(TrackActivity activity, long id);

    void postDiscoverEvent(boolean flag, String task, String status, String tag);

    boolean checkValue(int type, String key);

    boolean checkRelation(long id, int pos, long key);

    boolean checkPair(long id, String name, long key, String value);

    boolean checkSixFields(long id1, String sig1, long id2, String sig2, long id3, PageValue page);

    boolean checkLists(long id, List<Long> songList, List<Long> privilegeList);

    /**
     * Every argument is boxed, so each may be null. An implementation that unboxes a null Boolean
     * or Integer throws NullPointerException.
     */
    boolean checkSettings(Boolean compress, Boolean music, Boolean priority, Boolean radio, Integer alarm, Integer speed, Integer volume, Boolean offline, Boolean eq,
            Boolean close, Boolean warning);

    /**
     * The ten parameters are all Strings, so the compiler cannot catch an argument passed in the
     * wrong position.
     */
    boolean checkStrings(String name, String status, String packageName, String attributeName, String arg3, String recordType, String userId, String arg7,
            String dataType, String playbackName);

    boolean hasRcmdTags(ArrayList<RcmdTag> list);

    boolean hasInviteFriends(List<InviteFriendEntry> list);

    boolean verifyBytes(byte[] data);

    boolean verifyBytesWithKey(byte[] data, String signature);

    int[] getIntArray(long id, int version, boolean flag, boolean enabled);

    Object[] fetchDetails(long id, long idx, String name, int total, String cache, String token, String cursor, boolean flag);

    Object[] fetchDetailsAlt(long id, long idx, String name, long total, String cache, boolean flag);

    Object[] fetchFlags(long id, long idx, boolean flag1, boolean flag2);

    Object[] fetchArray(String name, long id, int total, String cache);

    Object[] fetchArrayDetails(String name, long id, String cache, String token, String cursor, String extra, long total, boolean flag);

    Object[] fetchArrayFull(String name, String title, long id, String cache, String token, String cursor, String extra, int total, long flag, long size,
            long page, String status);

    String[] getStringArray(String key, PageValue page);

    RewardedPeopleRankInfo getRewardRank(long id);

    int bindValue(int userId, long key, String value);

    @CachedMethod
    int queryCachedInt(int type, String query);

    /**
     * This declares IOException and JSONException, unlike updateName, which takes the same
     * parameter types and declares none.
     */
    int bindName(long userId, String username) throws IOException, JSONException;

    /**
     * This has the same parameter types as queryCached, so only the method name tells the two
     * apart. Java forbids two methods with one name and equal parameter types.
     */
    @CachedMethod
    int queryCachedPairId(String name, String query);

    LongSparseArray<SongPrivilege> getSongPrivileges(long songId);

    LongSparseArray<SongPrivilege> getSongPrivilegesFromMusic(Collection<MusicInfo> musics);

    LiveInfo getLiveInfo(long id, boolean flag);

    UploadInfo getUploadInfo(String name, String type, String path);

    String getStringByIndex(int index, int type);

    String uploadImageToPage(Bitmap bitmap, PageValue page);

    ArrayList<UniqueResourceEntry> getResources(int type, PageValue page);

    /**
     * It takes no arguments but still declares IOException and JSONException.
     */
    List<Banner> getBanners() throws IOException, JSONException;

    List<Pair<String, Long>> getNearbyPairs(double lat, double lng);

    List<NearbyTrack> getNearbyTracksExtended(double lat, double lng, int format, int version, int size, String key, int type, PageValue page);

    List<MusicInfo> getMusicList(int type);

    List<MV> getMvsByPage(int total, int size, PageValue page);

    List<Profile> getProfilesPaired(int type, int total, PageValue page, PageValue extra);

    List<MusicInfo> getMusicByIdPage(int size, long id, PageValue page);

    List<PlayList> getPlaylists(long userId, int id, int total, PageValue page);

    List<PrivateMessage> getPrivateMessages(long userId, int size, PageValue page);

    List<MusicInfo> getMusicByKeyword(long id, int size, String keyword);

    List<UserTrack> getUserTracksPaged(long id, long key, int size, PageValue page);

    List<PrivateMessageDetail> getPrivateMessageDetailsPaged(long id, long key, PageValue page);

    List<Object> getObjectsByKey(String key);

    List<Profile> getProfilesByName(String name, int total, int size, PageValue page);

    Map<String, Long> getIdsByNames(List<String> names);

    void logPlayback(long id, int type, String status, int total, int size);

    boolean hasIds(long userId, List<Long> ids);

    boolean checkNameType(String name, int type);

    boolean verifyBytesSigned(byte[] data, String cursor);

    int[] getIntArrayById(long userId, int key);

    int updateValue(int userId, long key, String value);

    int updateName(long userId, String username);

    @CachedMethod
    int queryCachedCount(String key);

    int updatePair(String key, String value);

    int countIds(List<Long> ids);

    Album getAlbumById(long id);

    RewardGiftInfo getRewardGift(String name, String playback, String status);

    String getStringByType(int type);

    List<HotSearchInfo> getHotSearches();

    List<MusicInfo> getMusicByTypePaged(int size, int type, PageValue page);

    List<MusicInfo> getMusicByLimit(long type, int limit);

    List<Comment> getCommentsPaged(long id, int total, int size, PageValue page);

    List<MV> getMvsByKeyword(String keyword, int total, int size, PageValue page);

    Map<Integer, Object> getObjectMap(long id, int size, PageValue page);

    boolean checkPaged(long id, long key, int size, PageValue page);

    boolean setFlag(long duration, boolean flag);

    Object[] getArrayByIndex(int index, int type);

    Object[] getArrayByName(int type, String name);

    int getCountByType(long id, int total);

    int getCountByName(String name);

    LongSparseArray<SongPrivilege> loadSongPrivileges(long id);

    Radio getRadioPaged(long id, int type, int total, PageValue page);

    String getStringById(int id);

    List<NewForwardData> getForwardData(long id, int size, PageValue page);

    List<Subject> getSubjectsByKeyword(String keyword, int total, int size, PageValue page);

    List<MusicInfo> getMusicByIdList(List<Long> ids);

    @CachedMethod
    Map<String, String> queryCachedMap(long id, String key);

    boolean isEnabled();

    Object[] getArrayByPair(String first, String second);

    int updateStatus(long userId, String status);

    /**
     * It shares the (String, String) parameter list with queryCached and queryCachedPairId, so
     * callers choose among the three by name alone.
     */
    @CachedMethod
    int queryCachedStatus(String name, String query);

    int submitIds(List<Long> ids);

    MusicRewardInfo getRewardInfo(long songId, int rewardType);

    List<Subject> getSubjectsPaged(long type, int sub, int total, PageValue page);

    Map<String, List<MV>> getMvMap(int type);

    int[] getIntArrayAll() throws IOException, JSONException;

    int[] getIntArrayFor(long count);

    /**
     * This is marked like the query methods above. The layout of the returned Object[] is not
     * fixed by this signature.
     */
    @CachedMethod
    Object[] queryCachedArray(String key);

    int getCountForType(int type);

    int getCountForName(long nameId, String name);

    Pair<Integer, ConcertInfo> getConcertPair(long id);

    /**
     * Callers must handle both IOException and JSONException.
     */
    RewardInfo getRewardInfoPaged(long id, int total) throws IOException, JSONException;

    List<TagsEntry> getTags();

    /**
     * This declares only IOException, not JSONException.
     */
    void writeFile(String name, String content) throws IOException;

    @CachedMethod
    boolean hasCached(String key);

    boolean hasIdsList(List<Long> ids);

    ArrayMap<String, Ad> putAd(List<String> adList);

    PlayList getPlaylistSimple(long id);

    RewardGiftShareInfo getRewardShare(int total);

    List<MusicInfo> getMusicAll();

    void removeByName(String name);

    Object[] getArrayByPairAlt(String key, String value);

    int getLength(String name);

    String getStringByPair(String key, String value);

    List<String> getNames();

    List<MusicInfo> getMusicById(long id);

    void removeNames(List<String> names);

    int getIndexByName(String name);

    Program getProgram(long id);

    List<Long> getIdsAll();

    int getSize();

    boolean isAvailable(long userId);

    /**
     * It declares IOException and JSONException, like fetchExtras, but takes a String key instead
     * of a long id.
     */
    Object[] fetchExtrasByKey(String key) throws IOException, JSONException;

    int getTotalForId(long id);

    int getCountByKey(String key);

    List<MusicInfo> getMusicRecent();

    int getTotalCount();

    int getStatusById(long id);

    LyricsSource getLyricsSource(String key);

    int getTypeById(long id);

    long getTimestamp(String key);

    List<RadioCategory> getRadioCategories();

    int getLastIndex();

    DataPackageStatus getDownloadSource(String key);

    boolean isSubscribed(long userId);

    MusicInfo getMusicInfo(long id);

    ArrayList<AlarmInfo> getOfflineTasks();

    List<Pair<String, Long>> getPairsByName(String name);

    Profile getProfile(long id);

    ArrayList<RcmdTag> getRcmdTags();

    long getCurrentTime();

    void removeAt(long index);

    List<TrackActivity> getTrackActivityAll();

    void clearById(long id);

    ArrayList<ThemeInfo> getThemes();

    void deleteById(long id);

    Pair<String, ArrayList<String>> getNamePair();

    boolean isFollowing(long userId);

    boolean hasRecord(long id);

    Object[] getArrayAll();

    MV getMv(long id);

    String[] getStringArrayAll();

    ArrayList<GenericArtist> getArtistList();

    List<MV> getMvsById(long id);

    List<Artist> getArtistListById(long id);

    Map<String, Object> checkRobotList();

    Pair<String, Long> getNameIdPair();

    List<Object> getObjectsById(long id);

    ActivityDetail getActivityDetail(long id);

    /**
     * A nested interface is implicitly public and static, so it can be implemented without any
     * MusicRepository instance.
     */
    interface RequestCallback {
        /**
         * This is the single abstract method, so a lambda can implement it where lambdas are
         * available.
         */
        void onRequest(HttpUriRequest request);
    }
}
