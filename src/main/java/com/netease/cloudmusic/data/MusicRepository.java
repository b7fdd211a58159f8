/*
 * Declares one large contract, with no implementation and no state of its own, for calls that take
 * numeric ids, strings, id collections and paging arguments. The calls return model objects,
 * collections, int or boolean status values, or untyped Object arrays. Many list-returning methods
 * take an int limit and offset plus a PageValue. A handful declare IOException and JSONException,
 * so every other method can fail only with unchecked exceptions. Several methods carry the
 * CachedMethod marker, and requestSongUrls alone accepts the nested RequestCallback, whose single
 * method receives an HttpUriRequest.
 */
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
 * Every method here is implicitly public and abstract, and none is default or static. Each
 * implementing class must therefore supply all of them, and adding a declaration leaves every
 * implementation uncompilable until it gets a body.
 */
public interface MusicRepository {
    int getTrackCount(long userId);

    /**
     * getPlaylist, getPlayList, getPlaylistDetail and getPlayListById all take one long and return
     * PlayList. Java names are case-sensitive, so the first two are distinct methods, and which of
     * the four a caller reaches depends only on exact spelling.
     */
    PlayList getPlaylist(long id);

    boolean isBlocked(long id);

    int getSongCount(long userId);

    int getLevel(long userId);

    boolean deletePrivateMessage(long id);

    PlayList getPlayList(long id);

    /**
     * This method, getSongPrivileges(long) and getArtistSongPrivileges return a LongSparseArray
     * keyed by primitive long. fetchMusicsByMap instead takes a Map<Long, SongPrivilege>, so
     * moving results from one to the other needs an explicit copy with boxed keys.
     */
    LongSparseArray<SongPrivilege> fetchAlbumPrivileges(long songId);

    PlayList getPlaylistDetail(long id);

    List<ProgramBitrateInfo> getBitrates(long programId);

    LiveToplist getLiveToplist(long liveId);

    int getCountById(long userId);

    void clearNewProgramCount(long radioId);

    void logHearingInterrupt(long sourceId);

    List<ConcertInfo> getArtistConcerts(long artistId);

    List<Long> getTripleIds(long programId);

    /**
     * Object[] results like this carry no element types, so callers read each slot by position and
     * cast it. A wrong index or cast fails only at run time, with ArrayIndexOutOfBoundsException
     * or ClassCastException. Both checked exceptions must be caught or rethrown.
     */
    Object[] fetchExtras(long id) throws IOException, JSONException;

    ThemeInfo getThemeInfo(long id);

    int getIncreasedPoints(long accountType);

    int getRank(long playlistId);

    List<Profile> fetchBlacklist(long userId);

    Subject getSubject(long id);

    String getCopyrightToast(long songId);

    int setPlayListPrivacy(long id);

    List<ArtistInfoGroup> getArtistInfoGroups(long artistId);

    /**
     * The result is a raw org.json JSONArray, so parsing falls to the caller. Its typed getters
     * throw JSONException when an entry is missing or of another type.
     */
    JSONArray fetchJsonList(long id) throws IOException, JSONException;

    int reportMusicBug(int reportCode, int scene, long id, String extra);

    int getPlatformShareInfo(int platform, long resourceId);

    /**
     * Arguments run school id, latitude, longitude, while getNearbySchools takes longitude before
     * latitude. Both coordinates are double, so a swap compiles: passing (30.2, 120.1), meant as
     * lat and lng, to getNearbySchools hands in 30.2 as the longitude.
     */
    int updateLocation(long schoolId, double lat, double lng);

    int optTrack(long eventId, long actId, long userId, int op, String name, long extraId);

    int saveComment(long eventId, long userId, String reason);

    int saveSetting(long songId, long cloudUserId, boolean like, PageValue page);

    int savePage(long playlistId, PageValue page);

    int externalLogin(long type, String token);

    int saveNameWithType(long nameId, String key, int type);

    /**
     * Five of the eight parameters are String, so misordering msgType, userIds, msg, resourceType
     * or picture still compiles, and only the parameter names keep them apart.
     */
    int sendMessage(long resourceId, String msgType, String userIds, String msg, long lastTime, String resourceType, String picture, List<PrivateMessageDetail> newerMessages);

    int updatePlayListTags(long id, List<String> tags);

    int doLike(LikeTask.LikeType likeType);

    int addRadio(Radio radio, int type);

    int removeComment(String threadId, long resourceId, int resourceType, long commentId);

    int forwardTrack(String msg, long eventId, long userId);

    int addUserAction(String content, long commentId, String origin, boolean anonymous, String reason);

    /**
     * The marker sits on the interface method. Java does not carry method annotations over to
     * overriding methods, so reflection has to read it from this interface's Method rather than
     * from the implementing class's.
     */
    @CachedMethod
    int cellphoneLogin(String phone, String password);

    /**
     * gender, province and city are adjacent ints, so transposing any two of them compiles.
     * birthday is a long, and the single PageValue comes last.
     */
    int addSongToPlaylist(String nickname, String signature, int gender, int province, int city, long birthday, PageValue index);

    /**
     * The extra String changes the parameter list, so this is a separate method from cellphoneLogin
     * rather than an overload of the same signature.
     */
    @CachedMethod
    int resetPassword(String phone, String password, String captcha);

    /**
     * All four parameters are String, so their order is enforced by nothing but the names.
     */
    @CachedMethod
    int registerByCellphone(String phone, String password, String captcha, String nickname);

    @CachedMethod
    int submitNickname(String account, String nickname, String location, String description, int gender, String extraInfo);

    /**
     * ArrayList parameters such as ids keep order and allow repeats. subscribeArtists and
     * deletePlaylists take HashSet, which keeps neither, so a caller holding a List must copy it
     * into a HashSet before calling those two.
     */
    int sortPlaylists(ArrayList<Long> ids, boolean flag);

    /**
     * Any Collection of Long is accepted here, List or Set alike. The name does not clash with
     * Collection.addAll, because this interface extends nothing.
     */
    int addAll(Collection<Long> artistIds);

    int sortTracks(Collection<Long> ids, long id);

    int subscribeArtists(HashSet<Long> ids);

    int deletePlaylists(HashSet<Long> ids, boolean flag);

    /**
     * newList and oldList share the type List<Long>, so exchanging them compiles. mapping relates
     * each boxed Long key to its own list of ids.
     */
    int syncPlaylist(List<Long> newList, List<Long> oldList, long id, String name, Map<Long, List<Long>> mapping);

    /**
     * This returns long where most write methods here return int. songIds and trackCounts are
     * ArrayLists, so both keep the order the caller built, and their elements are boxed.
     */
    long createPlaylist(String name, String description, ArrayList<Long> songIds, long userId, long privacy, long category, long origin, ArrayList<Integer> trackCounts);

    /**
     * RequestCallback has one abstract method, so an anonymous class or any implementation of it
     * can be passed. ids and snapshotIds are both List<Long>, so the compiler cannot catch them
     * being swapped.
     */
    LongSparseArray<SongUrlInfo> requestSongUrls(List<Long> ids, int bitrate, List<Long> snapshotIds, boolean flag, RequestCallback callback);

    /**
     * android.util.Pair exposes public final first and second fields. first here is a boxed
     * Integer, so unboxing it into an int throws NullPointerException if it is null.
     */
    Pair<Integer, String> sendBarrage(long liveId, int color, String content, long artistId);

    Artist getArtistDetail(long id);

    /**
     * This overloads the two-argument form below. A call with only a LyricInfo binds here, and
     * adding a long selects the other form at compile time.
     */
    LyricInfo getLyric(LyricInfo lyricInfo);

    LyricInfo getLyric(LyricInfo lyricInfo, long userId);

    /**
     * chunks is a list of raw byte arrays, and the list's order is the only sequencing the type
     * expresses.
     */
    MusicInfo identifyMusic(String artist, String album, String title, int sampleRate, List<byte[]> chunks);

    PageValue likeSportFmSong(long songId, int source, String alg, boolean like, int sourceType, int progress);

    /**
     * The two LinkedHashMap parameters iterate in the order their entries were inserted. The
     * LongSparseArray iterates by index in ascending key order, whatever order entries were added
     * in.
     */
    PlayList fetchPlayListUpdate(long id, long trackUpdateTime, LinkedHashMap<Long, MusicExtraInfo> unmatchedMusics, LinkedHashMap<Long, Integer> trackVersions, LongSparseArray<SongPrivilege> privileges);

    Profile refreshProfile(Profile profile, String[] fields);

    PushMessage fetchPushMessage(boolean flag);

    Radio applyForRadio(String name, long categoryId, String desc, long coverDocId, PageValue page);

    SportFM getSportFmResult(List<Long> songIds, int duration, int stepRate, int page, int steps, int averageStepRate);

    UserTrack getUserTrack(long userId, long eventId);

    UserTrack refreshUserTrack(String text, int type, UserTrack userTrack);

    SongUrlInfo getSongUrl(long songId, int bitrate, long cloudUserId, boolean flag);

    VideoInfo getMvUrl(long mvId, int bitrate, boolean flag);

    /**
     * Nothing in the signature ties the int type argument to the class of the returned Object.
     * Callers cast the result, and a mismatch surfaces only as ClassCastException.
     */
    Object fetchObject(int type, long songId, String alg);

    Object fetchObjectWithIds(int type, long entryId, String alg, List<Long> shownIds, List<Long> recentSongIds);

    String uploadImage(Bitmap bitmap);

    String uploadImageWithId(Bitmap bitmap, long id);

    String uploadImagePaged(Bitmap bitmap, PageValue page);

    String getKeyValue(String codeKey, int type, long userId);

    ArrayList<Comment> fetchComments(String key, int limit, int offset, PageValue page);

    HashMap<String, List<Radio>> getRadioMap(int limit, long offset, PageValue page);

    /**
     * This overloads getComments(long, int, int, PageValue). The two forms differ in arity and in
     * return type, HashMap versus List, which Java permits because their parameter lists differ.
     */
    HashMap<String, ArrayList<Comment>> getComments(String threadId, long resourceId, int resourceType, int limit, long time, PageValue page, long commentId);

    List<Pair<String, String>> getCommonProblems();

    List<NearbyTrack> getNearbyTracks(double lat, double lng, int limit);

    /**
     * The parameter list is identical to the eight-argument getNearbyTracks, so the two could
     * never share a name, and callers pick between them by name alone.
     */
    List<NearbyTrack> getFirstNearbyTracks(double lat, double lng, int type, int limit, int offset, String text, int type2, PageValue page);

    List<MusicInfo> getNewMusic(int areaType);

    /**
     * Here offset precedes limit, as in getTagPlaylists, getSubjectsByThreadId, getSubjectsById
     * and getRadioRecommendGroups, while most other paged methods take limit first. Passing (20,
     * 0), meant as limit 20 and offset 0, sets offset 20 and limit 0.
     */
    List<Artist> getArtistList(int category, int initial, int offset, int limit, PageValue page);

    List<Profile> getProfiles(int category, int limit, int offset, PageValue page);

    List<ExternalFriend> getExternalFriends(int limit, int offset, PageValue page);

    List<Profile> getHotUserBillboard(int limit, int offset, PageValue page, PageValue extra);

    /**
     * filterGroups maps a key to several values, and filters maps a key to one value, so the two
     * maps cannot be passed in each other's place.
     */
    List<MV> getFilteredMvs(int limit, int offset, Map<String, List<String>> filterGroups, Map<String, String> filters, PageValue page, boolean flag);

    List<Profile> getArtistToplist(int chartType, PageValue page);

    List<MusicRewardInfo> getRewardTopList(int type, boolean flag, int limit, int offset);

    List<Long> getIdList(long resourceId, int resourceType);

    List<MV> getArtistMvs(long artistId, int limit, int offset);

    List<Radio> getCategoryRadios(long id, int limit, int offset, int type, PageValue page);

    List<Pair<String, List<Album>>> fetchSectionedAlbums(long artistId, int limit, int offset, long extra, PageValue page);

    List<MusicInfo> getArtistMusics(long artistId, int limit, int offset, PageValue page);

    List<Album> fetchAlbums(long id, int limit, int offset, PageValue page, boolean flag);

    List<Profile> getProfilesFlag(long userId, int limit, int offset, boolean flag, PageValue page);

    List<Profile> fetchFollowProfiles(long userId, int limit, int offset, boolean flag, PageValue page, boolean extra);

    List<Program> getRadioPrograms(long id, int limit, int offset, boolean flag, boolean enabled, PageValue page);

    /**
     * counts is an array, so anything the implementation writes into it is visible to the caller
     * after return.
     */
    List<Object> getObjectList(long userId, int limit, int offset, int[] counts);

    List<Profile> getProfileList(long playlistId, int limit, PageValue page);

    List<MusicInfo> getMusicByName(long id, int limit, String name);

    List<MusicInfo> getMusicByNameFiltered(long id, int limit, String name, boolean flag, PageValue page);

    List<PrivateMessageDetail> fetchMessages(long userId, long time, int limit, PageValue page);

    List<Profile> getProfilesForPair(long radioId, long offset, PageValue page);

    List<Profile> getFollowedProfiles(long userId, long before, boolean flag, int limit, int offset, int platform, PageValue page);

    List<UserTrack> getFriendTracks(long before, boolean recommend, int limit, PageValue page);

    /**
     * SparseIntArray maps int keys to int values and iterates by index in ascending key order.
     */
    List<Billboard> fetchBillboards(SparseIntArray ids);

    List<TrackActivity> fetchTrackActivities(SparseIntArray counts, int total, int actualTotal, int category, PageValue page);

    List<Radio> getCategoryRadiosWithTitles(SparseIntArray sectionTitles, long categoryId, int limit, int offset, int type, PageValue page);

    List<RadioAndPrgSpotEntry> getRadioAndProgramBillboard(PageValue page, int billboardType);

    List<String> getSearchSuggestions(String key);

    List<PlayListSimple> getTagPlaylists(String tag, int offset, int limit, PageValue page, List<String> tagNames, boolean entranceLoaded);

    List<PlayListSimple> getCreamPlaylists(String tag, int limit, PageValue page, boolean withTags, List<TagsEntry> tags);

    List<TrackActivity> searchTrackActivities(String s, int limit, ListViewStatus listViewStatus);

    /**
     * The List<?> return lets callers read elements only as Object, and they cannot add anything
     * to it except null.
     */
    List<?> searchSongs(String name, boolean flag, int type, int limit, int offset, List<String> params, List<Radio> radios);

    /**
     * One of the methods that declare both checked exceptions, so a call must sit in a try block
     * or in a method that rethrows them.
     */
    List<MusicInfo> getSportFmOfflineMusic(List<Long> heldIds, int limit) throws IOException, JSONException;

    List<UserTrack> getActivityTracks(List<TrackActivity> activities, String title, long actId, int total, int limit, boolean flag, PageValue page);

    List<MainPagerRcmdEntryGroup> fetchMainPagerRcmd(List<MainPagerRcmdFragment.MainRcmdType> sectionOrder, List<MainPagerRcmdGridEntry> entries);

    /**
     * firstPage and withCategories are adjacent booleans, and offset comes before limit, so both
     * pairs can be transposed without a compile error.
     */
    List<NewRadioAndProgramGroup> getRadioRecommendGroups(List<RadioCategory> categories, List<String> names, boolean firstPage, boolean withCategories, int offset, int limit,
            PageValue page, RadioAndPrgSpotEntry spotEntry);

    /**
     * Both arguments are plain Maps, so unlike fetchPlayListUpdate no iteration order is required of
     * callers.
     */
    List<MusicInfo> fetchMusicsByMap(Map<Long, Integer> versions, Map<Long, SongPrivilege> privileges);

    List<String> reportRomInfo(boolean miui, String manufacturer);

    List<Object> loadAppData(boolean flag, boolean enabled, String[] keys);

    /**
     * The fingerprint is a raw byte array. Arrays are passed by reference, so a caller that
     * changes it after the call alters what any retained reference sees.
     */
    List<MusicInfo> recognizeAudio(boolean flag, byte[] fingerprint);

    List<NewAlbumsEntry> getNewAlbums(int[] yearMonth, PageValue page, int limit);

    Map<String, Object> fetchMyPlaylists(int limit, int offset);

    Map<String, InviteFriendEntry> matchExternalFriends(int type, List<InviteFriendEntry> friends);

    Map<String, String> getStringMap(long songId, boolean flag) throws IOException, JSONException;

    Map<Integer, PlayList> getPlaylistMap(String name, int privacy);

    Map<Integer, Comment> getCommentsMap(String threadId, long id, int limit, long replyTo, String content, PageValue page);

    Map<Integer, Comment> getCommentsMapByKey(String threadId, long id, int limit, String content, PageValue page);

    Map<Integer, MusicInfo> fetchMusicsByMeta(String files, boolean force);

    /**
     * songIds and oldList share a type, and flag1 and flag2 are adjacent booleans, so either pair
     * swaps silently.
     */
    Map<String, String> removeTracks(boolean enabled, List<Long> songIds, List<Long> oldList, long playlistId, Set<Long> ids, boolean flag1, boolean flag2);

    void uploadLocation(double lat, double lng);

    void skipSportFmSong(long id, int type, String name, int total, int size);

    void checkNewTracks(TrackActivity activity, long since);

    void updatePushToken(boolean bind, String pushToken, String client, String sessionKey);

    boolean checkValue(int type, String key);

    boolean uploadLyricAdjustment(long songId, int lyricVersion, long offset);

    boolean updateProgram(long programId, String name, long coverDocId, String introduction);

    boolean updateRadio(long radioId, String name, long categoryId, String desc, long coverDocId, PageValue page);

    boolean syncStarMusicIds(long checkPoint, List<Long> updatedIds, List<Long> deletedIds);

    /**
     * Every parameter is a boxed Boolean or Integer, so null is a legal argument for each.
     * Literals such as true or 2 autobox. The Boolean positions are interchangeable to the
     * compiler.
     */
    boolean updateNotifySettings(Boolean allowNewFollowerNotify, Boolean allowSubscriptionNotify, Boolean allowPlayListSharedNotify,
            Boolean allowDJRadioSubscriptionNotify, Integer shareSetting, Integer socialSetting, Integer hearSongSetting, Boolean peopleNearbyCanSeeMe,
            Boolean allowLikedNotify, Boolean allowOfflineNotify, Boolean allowTrackRcmd);

    /**
     * All ten parameters are String, so any permutation of the arguments compiles.
     */
    boolean checkStrings(String name, String status, String packageName, String attributeName, String arg3, String recordType, String userId, String arg7,
            String dataType, String playbackName);

    boolean saveRcmdTags(ArrayList<RcmdTag> tags);

    boolean uploadContacts(List<InviteFriendEntry> contacts);

    boolean uploadBugReport(byte[] data);

    boolean uploadLog(byte[] data, String token);

    /**
     * The int[] return does not fix the array length. Callers index by position, and reading past
     * its end throws ArrayIndexOutOfBoundsException.
     */
    int[] getResourceStatus(long resourceId, int resourceType, boolean commentCount, boolean colorRing);

    /**
     * The result is an untyped Object[] like buyThemeWithPoints's. Its slots are read by position
     * and cast.
     */
    Object[] buyTheme(long productType, long productId, String productName, int payType, String platform, String token, String cursor, boolean flag);

    Object[] buyThemeWithPoints(long productType, long productId, String productName, long total, String cache, boolean flag);

    /**
     * flag1 and flag2 are adjacent booleans, and the Object[] result is read slot by slot with
     * casts.
     */
    Object[] pollLive(long liveId, long since, boolean flag1, boolean flag2);

    Object[] fetchArray(String md5, long size, int bitrate, String ext);

    Object[] shareResource(String type, long resourceId, String msg, String sourceFrom, String pictures, String statusId, long sourceId, boolean flag);

    /**
     * Twelve parameters, including five adjacent Strings and a run of longs, so argument order is
     * checked only by the names.
     */
    Object[] fetchArrayFull(String md5, String checkId, long fileId, String fileName, String song, String album, String artist, int bitrate, long offset, long size,
            long page, String status);

    String[] getStringArray(String key, PageValue page);

    RewardedPeopleRankInfo getRewardedPeopleRankInfo(long id);

    int bindValue(int type, long id, String text);

    /**
     * The marker is the only hint in this signature of cached behaviour. A String query plus an
     * int type yields an int.
     */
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
    int login(String email, String password);

    /**
     * This overloads the Collection form below. A null literal cannot convert to primitive long,
     * so getSongPrivileges(null) binds to the Collection overload.
     */
    LongSparseArray<SongPrivilege> getSongPrivileges(long songId);

    LongSparseArray<SongPrivilege> getSongPrivileges(Collection<MusicInfo> musics);

    LiveInfo getLiveInfo(long id, boolean flag);

    UploadInfo openSession(String name, String bucket, String ext);

    String getDescription(int upgradedCount, int percent);

    String uploadImageToPage(Bitmap bitmap, PageValue page);

    ArrayList<UniqueResourceEntry> getUniqueResources(int limit, PageValue page);

    /**
     * This takes no arguments yet still declares IOException and JSONException, so even a bare
     * call needs handling for both.
     */
    List<Banner> fetchBanners() throws IOException, JSONException;

    /**
     * Longitude comes first here, the reverse of getNearbyTracks, updateLocation and
     * uploadLocation.
     */
    List<Pair<String, Long>> getNearbySchools(double lng, double lat);

    /**
     * This overloads the three-argument getNearbyTracks by arity, and it repeats
     * getFirstNearbyTracks's parameter types exactly.
     */
    List<NearbyTrack> getNearbyTracks(double lat, double lng, int type, int limit, int offset, String text, int type2, PageValue page);

    List<MusicInfo> getSongsByBpm(int bpm);

    List<MV> getMvsByPage(int limit, int offset, PageValue page);

    List<Profile> getNewUserBillboard(int limit, int offset, PageValue page, PageValue extra);

    List<MusicInfo> getPrivateCloudMusic(int limit, long offset, PageValue page);

    List<PlayList> getPlaylists(long userId, int limit, int offset, PageValue page);

    List<PrivateMessage> getPrivateMessageList(long before, int limit, PageValue page);

    List<MusicInfo> getMusicByKeyword(long id, int limit, String path);

    List<UserTrack> getUserTracks(long userId, long before, int limit, PageValue page);

    List<PrivateMessageDetail> fetchNewMessages(long userId, long time, PageValue page);

    List<Object> getBestMatch(String keyword);

    List<Profile> getProfilesByName(String name, int limit, int offset, PageValue page);

    /**
     * The values are boxed Long. Map.get returns null for an absent nickname, so writing long id =
     * map.get(name) throws NullPointerException when the name is missing.
     */
    Map<String, Long> getUserIdsByNicknames(List<String> nicknames);

    void trashSportFmSong(long id, int type, String status, int total, int size);

    boolean uploadRecognizeAudio(long fileId, List<Long> songIds);

    boolean unbindAccount(String uid, int type);

    boolean verifyBytesSigned(byte[] data, String cursor);

    int[] getResourceCounts(long resourceId, int resourceType);

    int updateValue(int type, long id, String reason);

    int renamePlayList(long id, String name);

    @CachedMethod
    int bindCoolpadAccount(String coolpadUid);

    int updatePair(String threadKey, String content);

    int countIds(List<Long> artistIds);

    Album getAlbumById(long id);

    RewardGiftInfo getRewardGift(String itemId, String rewardType, String giftId);

    String getHint(int id);

    List<HotSearchInfo> getHotSearchList();

    List<MusicInfo> getMusicByTypePaged(int limit, int offset, PageValue page);

    List<MusicInfo> getListenRank(long userId, int type);

    List<Comment> getComments(long userId, int limit, int offset, PageValue page);

    List<MV> getMvsByKeyword(String keyword, int limit, int offset, PageValue page);

    /**
     * This overloads fetchMessages(long, long, int, PageValue) by arity. The three-argument form
     * returns a Map<Integer, Object> whose values need casts.
     */
    Map<Integer, Object> fetchMessages(long before, int limit, PageValue page);

    boolean vote(long liveId, long artistId, int votes, PageValue page);

    boolean setActivityNotify(long actId, boolean notify);

    Object[] getSubscribedArtists(int limit, int offset);

    Object[] getArrayByName(int type, String token);

    int updateSongBitrate(long id, int type);

    int checkCoolpadLoginStatus(String coolpadUid);

    LongSparseArray<SongPrivilege> getArtistSongPrivileges(long id);

    Radio getRadioDetail(long id, int type, int total, PageValue page);

    String getStringById(int type);

    List<NewForwardData> getAtMessages(long before, int limit, PageValue page);

    List<Subject> getSubjectsByThreadId(String threadId, int offset, int limit, PageValue page);

    List<MusicInfo> getMusicByIdList(List<Long> ids);

    @CachedMethod
    Map<String, String> getMiGuMusicInfo(long id, String key);

    boolean getNotifySettings();

    Object[] bindCellphone(String phone, String captcha);

    int updateStatus(long userId, String reason);

    /**
     * It shares the (String, String) parameter list with cellphoneLogin and login, so
     * callers choose among the three by name alone.
     */
    @CachedMethod
    int loginByCellphone(String phone, String password);

    int countByIds(List<Long> mvIds);

    /**
     * Declares both checked exceptions, like getRewardInfoPaged.
     */
    MusicRewardInfo getRewardInfo(long songId, int rewardType) throws IOException, JSONException;

    List<Subject> getSubjectsById(long columnId, int offset, int limit, PageValue page);

    Map<String, List<MV>> getAreaMvs(int limit);

    /**
     * The int[] result has no declared length, and the call declares both checked exceptions.
     */
    int[] fetchPushCounts() throws IOException, JSONException;

    int[] fetchAlbumDynamicInfo(long albumId);

    @CachedMethod
    Object[] queryCellphoneStatus(String phone);

    int getCountForType(int type);

    int getCountForName(long userId, String reason);

    /**
     * first is a boxed Integer, so unboxing a null first throws NullPointerException.
     */
    Pair<Integer, ConcertInfo> getArtistSubscribeAndConcert(long artistId);

    RewardInfo getRewardInfoPaged(long id, int total) throws IOException, JSONException;

    List<TagsEntry> fetchTags();

    /**
     * This declares only IOException, not JSONException, so callers need to handle just the one.
     */
    void reportLogWriteError(String message, String detail) throws IOException;

    @CachedMethod
    boolean hasCached(String username);

    boolean hasIdsList(List<Long> songIds);

    /**
     * The support-library ArrayMap implements Map, so the result can be used through the Map
     * interface.
     */
    ArrayMap<String, Ad> getAds(List<String> adList);

    PlayList getPlayListById(long id);

    RewardGiftShareInfo getRewardGiftShareInfo(int giftId);

    List<MusicInfo> getDailyRecommendMusics();

    void reportAdClick(String name);

    /**
     * bindEmail shares the (String, String) parameter types of the login methods, but it returns
     * Object[] and carries no CachedMethod marker.
     */
    Object[] bindEmail(String email, String password);

    int loginByCoolpadUid(String coolpadUid);

    String getStringByPair(String bucket, String object);

    List<String> getDomainWhiteList();

    List<MusicInfo> getProgramMusics(long programId);

    void uploadInstalledPackages(List<String> packageNames);

    int sendCaptcha(String phone);

    Program getProgram(long programId);

    List<Long> fetchStarMusicIds();

    int getArtistNewCount();

    boolean deletePrivateMessages(long userId);

    Object[] fetchExtrasByKey(String key) throws IOException, JSONException;

    int getPlayCount(long artistId);

    int getCountByKey(String key);

    List<MusicInfo> getSongChannelMusics();

    int getTotalCount();

    int getCommentCount(long mvId);

    LyricsSource getPictureInfo(String path);

    int getTypeById(long id);

    long getTimestamp(String key);

    List<RadioCategory> getRadioCategories();

    int getLastIndex();

    DataPackageStatus getDataPackageStatus(String deviceId);

    boolean deleteProgram(long id);

    MusicInfo getMusicInfo(long id);

    ArrayList<AlarmInfo> getRemoteAlarms();

    List<Pair<String, Long>> searchSchools(String name);

    Profile getProfile(long id);

    ArrayList<RcmdTag> fetchRcmdTags();

    long getLatestSubjectId();

    void logHearingPlayEnd(long sourceId);

    List<TrackActivity> fetchDefaultTrackActivities();

    void logHearingUi(long sourceId);

    ArrayList<ThemeInfo> getThemes();

    void markConcertRead(long artistId);

    Pair<String, ArrayList<String>> getNamePair();

    boolean isFollowing(long id);

    boolean removeTrashMusic(long id);

    Object[] getArrayAll();

    MV getMv(long mvId);

    String[] getDataPackageProxies();

    ArrayList<GenericArtist> getArtistSubscriptions();

    List<MV> getSimilarMvs(long mvId);

    List<Artist> getSimilarArtists(long artistId);

    /**
     * The values are typed Object, so each one read from this map has to be cast by the caller.
     */
    HashMap<String, Object> getCarModeRadios();

    Pair<String, Long> getSchoolInfo();

    List<Object> getSimilarRecommend(long songId);

    ActivityDetail getActivityDetail(long id);

    int verifyCaptcha(String phone, String captcha);

    /**
     * A member interface of an interface is implicitly public and static, so it is implemented
     * without any MusicRepository instance. Its single abstract method receives the
     * HttpUriRequest.
     */
    interface RequestCallback {
        void onRequest(HttpUriRequest request);
    }
}
