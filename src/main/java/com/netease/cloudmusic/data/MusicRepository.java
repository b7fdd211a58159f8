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

    boolean deletePrivateMessage(long id);

    PlayList getPlayList(long id);

    LongSparseArray<SongPrivilege> fetchAlbumPrivileges(long songId);

    PlayList getPlaylistDetail(long id);

    List<ProgramBitrateInfo> getBitrates(long id);

    LiveToplist getLiveToplist(long id);

    int getCountById(long id);

    void clearNewProgramCount(long id);

    void logHearingInterrupt(long id);

    List<ConcertInfo> getArtistConcerts(long id);

    List<Long> getTripleIds(long songId);

    /**
     * This method declares both IOException and JSONException, so callers must catch or rethrow
     * each. The layout of the returned array is not fixed by this signature.
     */
    Object[] fetchExtras(long id) throws IOException, JSONException;

    ThemeInfo getThemeInfo(long id);

    int getIncreasedPoints(long id);

    int getRank(long songId);

    List<Profile> fetchBlacklist(long type);

    Subject getSubject(long id);

    String getCopyrightToast(long id);

    int setPlayListPrivacy(long id);

    List<ArtistInfoGroup> getArtistInfoGroups(long id);

    /**
     * An implementation can surface IOException and JSONException here but no other checked
     * exception.
     */
    JSONArray fetchJsonList(long id) throws IOException, JSONException;

    int reportMusicBug(int total, int size, long id, String extra);

    int getPlatformShareInfo(int total, long id);

    int updateLocation(long songId, double latitude, double longitude);

    int optTrack(long id, long key, long time, int type, String name, long extra);

    int saveComment(long id, long key, String value);

    int saveSetting(long id, long key, boolean flag, PageValue page);

    int savePage(long nameId, PageValue page);

    int externalLogin(long nameId, String key);

    int saveNameWithType(long nameId, String key, int type);

    int sendMessage(long nameId, String key, String content, String extra, long total, String name, String status, List<PrivateMessageDetail> list);

    int updatePlayListTags(long id, List<String> names);

    int doLike(LikeTask.LikeType type);

    int addRadio(Radio radio, int type);

    int removeComment(String name, long id, int total, long extra);

    int forwardTrack(String name, long id, long key);

    int addUserAction(String actionId, long date, String action, boolean flag, String remark);

    @CachedMethod
    int cellphoneLogin(String name, String query);

    int addSongToPlaylist(String name, String key, int total, int size, int page, long id, PageValue index);

    /**
     * The extra String changes the parameter list, so this is a separate method from cellphoneLogin
     * rather than an overload of the same signature.
     */
    @CachedMethod
    int resetPassword(String name, String query, String value);

    @CachedMethod
    int registerByCellphone(String name, String query, String value, String extra);

    /**
     * The int is the fifth of six arguments. Moving it into a String slot fails to compile, but
     * swapping any two String arguments compiles silently.
     */
    @CachedMethod
    int submitNickname(String name, String query, String first, String second, int num, String third);

    /**
     * The parameter is an ArrayList rather than a List, so callers holding another list type must
     * copy into an ArrayList first.
     */
    int sortPlaylists(ArrayList<Long> ids, boolean flag);

    int addAll(Collection<Long> ids);

    int sortTracks(Collection<Long> ids, long id);

    /**
     * A HashSet argument cannot hold duplicate ids, so duplicates are already gone before the
     * call.
     */
    int subscribeArtists(HashSet<Long> ids);

    int deletePlaylists(HashSet<Long> ids, boolean flag);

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
    LongSparseArray<SongUrlInfo> requestSongUrls(List<Long> ids, int size, List<Long> otherIds, boolean flag, RequestCallback callback);

    Pair<Integer, String> sendBarrage(long id, int type, String name, long total);

    Artist getArtistDetail(long id);

    LyricInfo getLyric(LyricInfo lyricInfo);

    LyricInfo getLyric(LyricInfo lyricInfo, long id);

    MusicInfo identifyMusic(String name, String title, String source, int size, List<byte[]> bytes);

    PageValue likeSportFmSong(long key, int page, String cacheKey, boolean enabled, int size, int total);

    /**
     * The LinkedHashMap parameters fix iteration to insertion order, so entries keep the order the
     * caller added them in. A plain HashMap will not compile here.
     */
    PlayList fetchPlayListUpdate(long type, long sub, LinkedHashMap<Long, MusicExtraInfo> extras, LinkedHashMap<Long, Integer> indices, LongSparseArray<SongPrivilege> privileges);

    Profile refreshProfile(Profile profile, String[] fields);

    PushMessage fetchPushMessage(boolean flag);

    Radio applyForRadio(String name, long id, String param, long total, PageValue page);

    SportFM getSportFmResult(List<Long> ids, int total, int size, int page, int level, int limit);

    UserTrack getUserTrack(long id, long key);

    UserTrack refreshUserTrack(String type, int code, UserTrack extra);

    SongUrlInfo getSongUrl(long songId, int timeout, long bitrate, boolean flag);

    VideoInfo getMvUrl(long id, int category, boolean flag);

    Object fetchObject(int type, long id, String name);

    Object fetchObjectWithIds(int type, long id, String name, List<Long> idsA, List<Long> idsB);

    String uploadImage(Bitmap bitmap);

    String uploadImageWithId(Bitmap bitmap, long id);

    String uploadImagePaged(Bitmap bitmap, PageValue page);

    String getKeyValue(String key, int total, long value);

    ArrayList<Comment> fetchComments(String key, int sort, int version, PageValue extra);

    HashMap<String, List<Radio>> getRadioMap(int total, long id, PageValue page);

    HashMap<String, ArrayList<Comment>> getComments(String key, long id, int version, int size, long otherId, PageValue page, long extra);

    List<Pair<String, String>> getCommonProblems();

    List<NearbyTrack> getNearbyTracks(double lat, double lng, int format);

    List<NearbyTrack> getFirstNearbyTracks(double lat, double lng, int format, int version, int size, String key, int type, PageValue page);

    List<MusicInfo> getNewMusic(int type);

    List<Artist> getArtistList(int type, int total, int size, int category, PageValue page);

    List<Profile> getProfiles(int type, int total, int category, PageValue page);

    List<ExternalFriend> getExternalFriends(int type, int total, PageValue page);

    List<Profile> getHotUserBillboard(int type, int total, PageValue page, PageValue extra);

    List<MV> getFilteredMvs(int total, int size, Map<String, List<String>> filters, Map<String, String> params, PageValue page, boolean flag);

    List<Profile> getArtistToplist(int type, PageValue page);

    List<MusicRewardInfo> getRewardTopList(int type, boolean flag, int total, int size);

    List<Long> getIdList(long id, int size);

    List<MV> getArtistMvs(long id, int total, int size);

    List<Radio> getCategoryRadios(long id, int type, int total, int size, PageValue page);

    List<Pair<String, List<Album>>> fetchSectionedAlbums(long id, int total, int size, long extra, PageValue page);

    List<MusicInfo> getArtistMusics(long type, int total, int category, PageValue page);

    List<Album> fetchAlbums(long type, int total, int size, PageValue page, boolean flag);

    List<Profile> getProfilesFlag(long type, int total, int size, boolean flag, PageValue page);

    List<Profile> fetchFollowProfiles(long type, int total, int size, boolean flag, PageValue page, boolean extra);

    List<Program> getRadioPrograms(long id, int total, int size, boolean flag, boolean enabled, PageValue page);

    List<Object> getObjectList(long id, int query, int total, int[] categories);

    List<Profile> getProfileList(long id, int total, PageValue page);

    List<MusicInfo> getMusicByName(long id, int size, String name);

    List<MusicInfo> getMusicByNameFiltered(long type, int status, String name, boolean flag, PageValue page);

    List<PrivateMessageDetail> fetchMessages(long id, long key, int size, PageValue page);

    List<Profile> getProfilesForPair(long id, long key, PageValue page);

    List<Profile> getFollowedProfiles(long type, long category, boolean flag, int total, int size, int platform, PageValue page);

    List<UserTrack> getFriendTracks(long id, boolean flag, int total, PageValue page);

    /**
     * SparseIntArray maps int keys to int values without boxing either side.
     */
    List<Billboard> fetchBillboards(SparseIntArray ids);

    List<TrackActivity> fetchTrackActivities(SparseIntArray counts, int total, int actualTotal, int category, PageValue page);

    List<Radio> getCategoryRadiosWithTitles(SparseIntArray counts, long id, int type, int total, int size, PageValue page);

    List<RadioAndPrgSpotEntry> getRadioAndProgramBillboard(PageValue page, int num);

    List<String> getSearchSuggestions(String key);

    List<PlayListSimple> getTagPlaylists(String tag, int total, int size, PageValue page, List<String> tags, boolean flag);

    List<PlayListSimple> getCreamPlaylists(String tag, int total, PageValue page, boolean flag, List<TagsEntry> tags);

    List<TrackActivity> searchTrackActivities(String type, int total, ListViewStatus status);

    /**
     * The wildcard result lets callers read elements only as Object. Adding anything but null does
     * not compile.
     */
    List<?> searchSongs(String name, boolean flag, int total, int size, int page, List<String> params, List<Radio> radios);

    /**
     * Callers must handle both IOException and JSONException.
     */
    List<MusicInfo> getSportFmOfflineMusic(List<Long> ids, int type) throws IOException, JSONException;

    List<UserTrack> getActivityTracks(List<TrackActivity> activities, String type, long id, int total, int size, boolean flag, PageValue page);

    List<MainPagerRcmdEntryGroup> fetchMainPagerRcmd(List<MainPagerRcmdFragment.MainRcmdType> originList, List<MainPagerRcmdGridEntry> entries);

    List<NewRadioAndProgramGroup> getRadioRecommendGroups(List<RadioCategory> categories, List<String> names, boolean flag, boolean enabled, int total, int size,
            PageValue page, RadioAndPrgSpotEntry spotEntry);

    /**
     * Both arguments are plain Maps, so unlike fetchPlayListUpdate no iteration order is required of
     * callers.
     */
    List<MusicInfo> fetchMusicsByMap(Map<Long, Integer> indices, Map<Long, SongPrivilege> privileges);

    List<String> reportRomInfo(boolean flag, String name);

    List<Object> loadAppData(boolean flag, boolean enabled, String[] keys);

    List<MusicInfo> recognizeAudio(boolean flag, byte[] bytes);

    List<NewAlbumsEntry> getNewAlbums(int[] exclude, PageValue page, int size);

    Map<String, Object> fetchMyPlaylists(int total, int size);

    Map<String, InviteFriendEntry> matchExternalFriends(int type, List<InviteFriendEntry> list);

    /**
     * This declares IOException and JSONException, which callers must handle.
     */
    Map<String, String> getStringMap(long songId, boolean flag) throws IOException, JSONException;

    Map<Integer, PlayList> getPlaylistMap(String key, int size);

    Map<Integer, Comment> getCommentsMap(String key, long id, int version, long size, String name, PageValue page);

    Map<Integer, Comment> getCommentsMapByKey(String key, long id, int version, String name, PageValue page);

    Map<Integer, MusicInfo> fetchMusicsByMeta(String key, boolean flag);

    Map<String, String> removeTracks(boolean enabled, List<Long> newList, List<Long> oldList, long type, Set<Long> ids, boolean flag1, boolean flag2);

    void uploadLocation(double latitude, double longitude);

    void skipSportFmSong(long id, int type, String name, int total, int size);

    void checkNewTracks(TrackActivity activity, long id);

    void updatePushToken(boolean flag, String task, String status, String tag);

    boolean checkValue(int type, String key);

    boolean uploadLyricAdjustment(long id, int pos, long key);

    boolean updateProgram(long id, String name, long key, String value);

    boolean updateRadio(long id1, String sig1, long id2, String sig2, long id3, PageValue page);

    boolean syncStarMusicIds(long id, List<Long> songList, List<Long> privilegeList);

    /**
     * Every argument is boxed, so each may be null. An implementation that unboxes a null Boolean
     * or Integer throws NullPointerException.
     */
    boolean updateNotifySettings(Boolean compress, Boolean music, Boolean priority, Boolean radio, Integer alarm, Integer speed, Integer volume, Boolean offline, Boolean eq,
            Boolean close, Boolean warning);

    /**
     * The ten parameters are all Strings, so the compiler cannot catch an argument passed in the
     * wrong position.
     */
    boolean checkStrings(String name, String status, String packageName, String attributeName, String arg3, String recordType, String userId, String arg7,
            String dataType, String playbackName);

    boolean saveRcmdTags(ArrayList<RcmdTag> list);

    boolean uploadContacts(List<InviteFriendEntry> list);

    boolean uploadBugReport(byte[] data);

    boolean uploadLog(byte[] data, String signature);

    int[] getResourceStatus(long id, int version, boolean flag, boolean enabled);

    Object[] buyTheme(long id, long idx, String name, int total, String cache, String token, String cursor, boolean flag);

    Object[] buyThemeWithPoints(long id, long idx, String name, long total, String cache, boolean flag);

    Object[] pollLive(long id, long idx, boolean flag1, boolean flag2);

    Object[] fetchArray(String name, long id, int total, String cache);

    Object[] shareResource(String name, long id, String cache, String token, String cursor, String extra, long total, boolean flag);

    Object[] fetchArrayFull(String name, String title, long id, String cache, String token, String cursor, String extra, int total, long flag, long size,
            long page, String status);

    String[] getStringArray(String key, PageValue page);

    RewardedPeopleRankInfo getRewardedPeopleRankInfo(long id);

    int bindValue(int userId, long key, String value);

    @CachedMethod
    int queryCachedInt(int type, String query);

    /**
     * This declares IOException and JSONException, unlike renamePlayList, which takes the same
     * parameter types and declares none.
     */
    int bindName(long userId, String username) throws IOException, JSONException;

    /**
     * This has the same parameter types as cellphoneLogin, so only the method name tells the two
     * apart. Java forbids two methods with one name and equal parameter types.
     */
    @CachedMethod
    int login(String name, String query);

    LongSparseArray<SongPrivilege> getSongPrivileges(long songId);

    LongSparseArray<SongPrivilege> getSongPrivileges(Collection<MusicInfo> musics);

    LiveInfo getLiveInfo(long id, boolean flag);

    UploadInfo openSession(String name, String type, String path);

    String getDescription(int index, int type);

    String uploadImageToPage(Bitmap bitmap, PageValue page);

    ArrayList<UniqueResourceEntry> getUniqueResources(int type, PageValue page);

    /**
     * It takes no arguments but still declares IOException and JSONException.
     */
    List<Banner> fetchBanners() throws IOException, JSONException;

    List<Pair<String, Long>> getNearbySchools(double lat, double lng);

    List<NearbyTrack> getNearbyTracks(double lat, double lng, int format, int version, int size, String key, int type, PageValue page);

    List<MusicInfo> getSongsByBpm(int type);

    List<MV> getMvsByPage(int total, int size, PageValue page);

    List<Profile> getNewUserBillboard(int type, int total, PageValue page, PageValue extra);

    List<MusicInfo> getPrivateCloudMusic(int size, long id, PageValue page);

    List<PlayList> getPlaylists(long userId, int id, int total, PageValue page);

    List<PrivateMessage> getPrivateMessageList(long userId, int size, PageValue page);

    List<MusicInfo> getMusicByKeyword(long id, int size, String keyword);

    List<UserTrack> getUserTracks(long id, long key, int size, PageValue page);

    List<PrivateMessageDetail> fetchNewMessages(long id, long key, PageValue page);

    List<Object> getBestMatch(String key);

    List<Profile> getProfilesByName(String name, int total, int size, PageValue page);

    Map<String, Long> getUserIdsByNicknames(List<String> names);

    void trashSportFmSong(long id, int type, String status, int total, int size);

    boolean uploadRecognizeAudio(long userId, List<Long> ids);

    boolean unbindAccount(String name, int type);

    boolean verifyBytesSigned(byte[] data, String cursor);

    int[] getResourceCounts(long userId, int key);

    int updateValue(int userId, long key, String value);

    int renamePlayList(long userId, String username);

    @CachedMethod
    int bindCoolpadAccount(String key);

    int updatePair(String key, String value);

    int countIds(List<Long> ids);

    Album getAlbumById(long id);

    RewardGiftInfo getRewardGift(String name, String playback, String status);

    String getHint(int type);

    List<HotSearchInfo> getHotSearchList();

    List<MusicInfo> getMusicByTypePaged(int size, int type, PageValue page);

    List<MusicInfo> getListenRank(long type, int limit);

    List<Comment> getComments(long id, int total, int size, PageValue page);

    List<MV> getMvsByKeyword(String keyword, int total, int size, PageValue page);

    Map<Integer, Object> fetchMessages(long id, int size, PageValue page);

    boolean vote(long id, long key, int size, PageValue page);

    boolean setActivityNotify(long duration, boolean flag);

    Object[] getSubscribedArtists(int index, int type);

    Object[] getArrayByName(int type, String name);

    int updateSongBitrate(long id, int total);

    int checkCoolpadLoginStatus(String name);

    LongSparseArray<SongPrivilege> getArtistSongPrivileges(long id);

    Radio getRadioDetail(long id, int type, int total, PageValue page);

    String getStringById(int id);

    List<NewForwardData> getAtMessages(long id, int size, PageValue page);

    List<Subject> getSubjectsByThreadId(String keyword, int total, int size, PageValue page);

    List<MusicInfo> getMusicByIdList(List<Long> ids);

    @CachedMethod
    Map<String, String> getMiGuMusicInfo(long id, String key);

    boolean getNotifySettings();

    Object[] bindCellphone(String first, String second);

    int updateStatus(long userId, String status);

    /**
     * It shares the (String, String) parameter list with cellphoneLogin and login, so
     * callers choose among the three by name alone.
     */
    @CachedMethod
    int loginByCellphone(String name, String query);

    int countByIds(List<Long> ids);

    MusicRewardInfo getRewardInfo(long songId, int rewardType) throws IOException, JSONException;

    List<Subject> getSubjectsById(long type, int sub, int total, PageValue page);

    Map<String, List<MV>> getAreaMvs(int type);

    int[] fetchPushCounts() throws IOException, JSONException;

    int[] fetchAlbumDynamicInfo(long count);

    /**
     * This is marked like the query methods above. The layout of the returned Object[] is not
     * fixed by this signature.
     */
    @CachedMethod
    Object[] queryCellphoneStatus(String key);

    int getCountForType(int type);

    int getCountForName(long nameId, String name);

    Pair<Integer, ConcertInfo> getArtistSubscribeAndConcert(long id);

    /**
     * Callers must handle both IOException and JSONException.
     */
    RewardInfo getRewardInfoPaged(long id, int total) throws IOException, JSONException;

    List<TagsEntry> fetchTags();

    /**
     * This declares only IOException, not JSONException.
     */
    void reportLogWriteError(String name, String content) throws IOException;

    @CachedMethod
    boolean hasCached(String key);

    boolean hasIdsList(List<Long> ids);

    ArrayMap<String, Ad> getAds(List<String> adList);

    PlayList getPlayListById(long id);

    RewardGiftShareInfo getRewardGiftShareInfo(int total);

    List<MusicInfo> getDailyRecommendMusics();

    void reportAdClick(String name);

    Object[] bindEmail(String key, String value);

    int loginByCoolpadUid(String name);

    String getStringByPair(String key, String value);

    List<String> getDomainWhiteList();

    List<MusicInfo> getProgramMusics(long id);

    void uploadInstalledPackages(List<String> names);

    int sendCaptcha(String name);

    Program getProgram(long id);

    List<Long> fetchStarMusicIds();

    int getArtistNewCount();

    boolean deletePrivateMessages(long userId);

    /**
     * It declares IOException and JSONException, like fetchExtras, but takes a String key instead
     * of a long id.
     */
    Object[] fetchExtrasByKey(String key) throws IOException, JSONException;

    int getPlayCount(long id);

    int getCountByKey(String key);

    List<MusicInfo> getSongChannelMusics();

    int getTotalCount();

    int getCommentCount(long id);

    LyricsSource getPictureInfo(String key);

    int getTypeById(long id);

    long getTimestamp(String key);

    List<RadioCategory> getRadioCategories();

    int getLastIndex();

    DataPackageStatus getDataPackageStatus(String key);

    boolean deleteProgram(long userId);

    MusicInfo getMusicInfo(long id);

    ArrayList<AlarmInfo> getRemoteAlarms();

    List<Pair<String, Long>> searchSchools(String name);

    Profile getProfile(long id);

    ArrayList<RcmdTag> fetchRcmdTags();

    long getLatestSubjectId();

    void logHearingPlayEnd(long index);

    List<TrackActivity> fetchDefaultTrackActivities();

    void logHearingUi(long id);

    ArrayList<ThemeInfo> getThemes();

    void markConcertRead(long id);

    Pair<String, ArrayList<String>> getNamePair();

    boolean isFollowing(long userId);

    boolean removeTrashMusic(long id);

    Object[] getArrayAll();

    MV getMv(long id);

    String[] getDataPackageProxies();

    ArrayList<GenericArtist> getArtistSubscriptions();

    List<MV> getSimilarMvs(long id);

    List<Artist> getSimilarArtists(long id);

    HashMap<String, Object> getCarModeRadios();

    Pair<String, Long> getSchoolInfo();

    List<Object> getSimilarRecommend(long id);

    ActivityDetail getActivityDetail(long id);

    int verifyCaptcha(String phone, String captcha);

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
