/*
 * Holds one user's profile and derives display values from it. The avatar URL falls back to a CDN
 * address built from the image id. The authorisation status is raised to talent when expert tags
 * exist, and the display name prefers the alias over the nickname. Publishing rights live in one
 * int bitmask set and read through the PERMISSION_MASK constants, and the VIP predicates classify
 * vipType against the USERVIPSTATUS values. Static helpers keep starred song ids in a named
 * SharedPreferences file, where a key's presence marks a star, and announce some changes with a
 * broadcast Intent.
 */
package com.netease.cloudmusic.meta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.session.SessionManager;
import com.netease.cloudmusic.utils.AppPreferences;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Profile implements Serializable, Cloneable {
	/**
	 * Fixed so that serialized profiles stay readable after compatible field changes; changing it
	 * makes earlier serialized instances fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -3820559765553301635L;

	public static long BIRTHDAY_NOTSET_VALUE = -2209017600000L;

	private boolean adValid = true;
	/**
	 * Bitmask of PERMISSION_MASK flags. It starts with no flag set and changes only through
	 * setPermission, which setUrlAnalyze also calls.
	 */
	private int permission = 0;

	/**
	 * True only when the session holds a profile and its user id equals this userId. With nobody
	 * logged in this is false even if the ids would match.
	 */
	public boolean isMe() {
		return SessionManager.getInstance().getProfile() != null
				&& userId == SessionManager.getInstance().getUserId();
	}

	private long expireTime;
	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * Each constant is a distinct single bit, so several can be combined in the permission mask
	 * without overlapping.
	 */
	public interface PERMISSION_MASK {
		/*
		 * 发动态含图片
		 */
		public static final int PUB_EVENT_WITH_PICS = 0x02;
		public static final int PUB_EVENT_WITHOUT_RESOURCE = 0x04;

		/*
		 * 发动态转发时能否解析URL
		 */
		public static final int PUB_EVENT_NEED_PARSE_URL = 0x08;
	}

	private int vipType;
	public int getVipType() {
		return vipType;
	};
	public void setVipType(int vipType) {
		this.vipType = vipType;
	};

	/**
	 * Sets or clears every bit of perm without touching the others. Example: with permission 0x02,
	 * setPermission(0x08, true) gives 0x0A, and setPermission(0x02, false) then leaves 0x08.
	 */
	public void setPermission(int perm, boolean value) {
		if (value) {
			permission |= perm;
		} else {
			permission &= ~perm;
		}
	}

	/**
	 * True when any bit of perm is set, not all of them. With only 0x02 held, hasPermission(0x06)
	 * is true while hasPermission(0x04) is false.
	 */
	public boolean hasPermission(int perm) {
		return (permission & perm) != 0;
	}

	/**
	 * The bit it reads is set by setUrlAnalyze(true) or by setPermission directly;
	 * setUrlAnalyze(false) does not clear it.
	 */
	public boolean hasUrlParsePermission() {
		return hasPermission(PERMISSION_MASK.PUB_EVENT_NEED_PARSE_URL);
	}

	private int level;
	private UserPoint userPoint;
	private boolean peopleCanSeeMyPlayRecord = true;
	private boolean mobileSign;
	private boolean pcSign;
	private String categoryChar;
	private int score;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public UserPoint getUserPoint() {
		return userPoint;
	}

	public void setUserPoint(UserPoint userPoint) {
		this.userPoint = userPoint;
	}

	public boolean isPeopleCanSeeMyPlayRecord() {
		return peopleCanSeeMyPlayRecord;
	}

	public void setPeopleCanSeeMyPlayRecord(boolean peopleCanSeeMyPlayRecord) {
		this.peopleCanSeeMyPlayRecord = peopleCanSeeMyPlayRecord;
	}

	public boolean isMobileSign() {
		return mobileSign;
	}

	public void setMobileSign(boolean mobileSign) {
		this.mobileSign = mobileSign;
	}

	public boolean isPcSign() {
		return pcSign;
	}

	public void setPcSign(boolean pcSign) {
		this.pcSign = pcSign;
	}

	public String getCategoryChar() {
		return categoryChar;
	}

	public void setCategoryChar(String categoryChar) {
		this.categoryChar = categoryChar;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
	

    /**
     * Object.clone copies fields one by one, so the copy shares its lists, userPoint and other
     * referenced objects with the original. Because the class implements Cloneable, super.clone
     * does not throw here.
     */
    @Override
    public Profile clone() {
        Profile cloneObject = null;
        try {
            cloneObject = (Profile) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return cloneObject;

    }

	/**
	 * Prints the raw avatarUrl and authStatus fields rather than the derived getter values. alias,
	 * schoolId, schoolName, fansProfit and the two drawer thumbnails are not included.
	 */
	@Override
	public String toString() {
		return "Profile [adValid=" + adValid + ", permission=" + permission
				+ ", userId=" + userId + ", artistId=" + artistId
				+ ", userType=" + userType + ", nickname=" + nickname
				+ ", avatarImgId=" + avatarImgId + ", signature=" + signature
				+ ", createTime=" + createTime + ", userName=" + userName
				+ ", lastLoginTime=" + lastLoginTime + ", birthday=" + birthday
				+ ", gender=" + gender + ", accountStatus=" + accountStatus
				+ ", avatarUrl=" + avatarUrl + ", isFollowing=" + isFollowing
				+ ", mutual=" + mutual + ", province=" + province + ", city="
				+ city + ", authStatus=" + authStatus + ", djStatus="
				+ djStatus + ", desc=" + desc + ", tags=" + tags
				+ ", profileBgUrl=" + profileBgUrl + ", alg=" + alg
				+ ", follows=" + follows + ", followeds=" + followeds
				+ ", playlist=" + playlist + ", trackCount=" + trackCount
				+ ", score=" + score + ", lastRank=" + lastRank + ", pinyin="
				+ pinyin + ", categoryChar=" + categoryChar + ", artistName="
				+ artistName + ", isInBlacklist=" + isInBlacklist
				+ ", location=" + location + ", level=" + level
				+ ", userPoint=" + userPoint + ", listenSongs=" + listenSongs
				+ ", peopleCanSeeMyPlayRecord=" + peopleCanSeeMyPlayRecord
				+ ", mobileSign=" + mobileSign + ", pcSign=" + pcSign
				+ ", urlAnalyze=" + urlAnalyze + ", vipType=" + vipType
				+ ", expireTime=" + expireTime + ", time=" + time
				+ ", listernedSongs=" + listernedSongs + ", eventCount="
				+ eventCount + ", detailDesc=" + detailDesc + ", isCelebrities="
				+ isCelebrities + ", expertTags=" + expertTags + "]";
	}


	private int djStatus;

	public int getDjStatus() {
		return djStatus;
	}

	public void setDjStatus(int djStatus) {
		this.djStatus = djStatus;
	}

	/**
	 * Default for lastRank, meaning no previous rank is recorded.
	 */
	public static final int NO_LASTRANK = -1;

	/**
	 * Only isPlainVip and isTrialVip test exact values; isVipPro accepts any vipType of 11 or
	 * more, so codes above VipPro also count as pro.
	 */
	public interface USERVIPSTATUS {
	    public static final int NotVip = 0;
	    public static final int TrialVip = 5;
	    public static final int Vip = 10;
	    public static final int VipPro = 11;
	}
	public interface GENDER {
		public static final int UNKNOWN = 0;
		public static final int MALE = 1;
		public static final int FEMALE = 2;
	}

	public interface USERTYPE {
		public static final int UNKNOWN = -1;
		public static final int COMMON = 0;
		public static final int DJ = 1;
		public static final int MUSICIAN = 4;
	}

	public interface AUTHSTATUS {
		public static final int NORMAL = 0; // 普通帐号
		public static final int V = 1; // 加V帐号
		public static final int TALENT = 2; // 达人
	}

	private long userId;
	private long artistId;
	/**
	 * Starts as COMMON rather than UNKNOWN, so isMusician is false until a type is set.
	 */
	private int userType = USERTYPE.COMMON;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * nickname, alias, signature and pinyin start as empty strings rather than null, so
	 * getAliasNone returns a non-null nickname unless a setter stores null.
	 */
	private String nickname = "";
	private String alias = "";
	private long avatarImgId;
	private String signature = "";
	private long createTime;
	private String userName;

	private long lastLoginTime;

	private long birthday;
	private int gender = GENDER.UNKNOWN;

	private int accountStatus;
	private String avatarUrl;
	private boolean isFollowing;
    private boolean mutual;

	private int province;
	private int city;

	private int follows;
	private int followeds;
	private int playlist;
    private int authStatus;
    private String desc;
    private String tags;

    private String profileBgUrl;

    private String alg;

    private int lastRank = NO_LASTRANK;
	private String pinyin = "";

	private CharSequence artistName;

	public long getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolIdAndSchoolName(long schoolId, String schoolName) {
		this.schoolId = schoolId;
		this.schoolName = schoolName;
	}

	private long schoolId;//大学id
	private String schoolName;//大学名

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setAlias(String alias){
		this.alias = alias;
	}

	public String getAlias(){
		return alias;
	}

	public long getAvatarImgId() {
		return avatarImgId;
	}

	public void setAvatarImgId(long avatarImgId) {
		this.avatarImgId = avatarImgId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	/**
	 * Picks the first usable source. A non-blank avatarUrl is returned as is. Otherwise a non-zero
	 * avatarImgId is turned into a CDN URL. Otherwise the blank or null field comes back
	 * unchanged. Example: avatarUrl "" and avatarImgId 42 gives the URL built from 42.
	 */
	public String getAvatarUrl() {
		if (!StringUtils.isBlank(avatarUrl)) {
			return avatarUrl;
		} else {
			if (avatarImgId != 0) {
				return ImageUrlUtils.buildCdnUrl(avatarImgId);
			} else {
				return avatarUrl;
			}
		}
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

	public int getCity() {
		return city;
	}

	public void setCity(int city) {
		this.city = city;
	}

	public int getProvince() {
		return province;
	}

	public void setProvince(int province) {
		this.province = province;
	}

	public int getFollows() {
		return follows;
	}

	public void setFollows(int follows) {
		this.follows = follows;
	}

	public int getFolloweds() {
		return followeds;
	}

	public void setFolloweds(int followeds) {
		this.followeds = followeds;
	}

	public int getPlaylist() {
		return playlist;
	}

	public void setPlaylist(int playlist) {
		this.playlist = playlist;
	}

	/**
	 * V always wins. Otherwise a non-empty expertTags list reports TALENT whatever is stored.
	 * Example: stored 0 with tags ["a"] returns 2, and stored 1 with the same tags returns 1.
	 * isExpert tests the same list condition.
	 */
	public int getAuthStatus() {
		return authStatus == AUTHSTATUS.V ? authStatus : (expertTags != null && expertTags.size() > 0 ? AUTHSTATUS.TALENT : authStatus);
	}

	public void setAuthStatus(int authStatus) {
		this.authStatus = authStatus;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	private long time;
	private List<MusicInfo> listernedSongs = new ArrayList<MusicInfo>();
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public List<MusicInfo> getListernedSongs() {
		return listernedSongs;
	}

	public void setListernedSongs(List<MusicInfo> listernedSongs) {
		this.listernedSongs = listernedSongs;
	}

	public boolean isUrlAnalyze() {
		return urlAnalyze;
	}

	/**
	 * Turning analysis on also grants PUB_EVENT_NEED_PARSE_URL. Turning it off only updates the
	 * flag field, so hasUrlParsePermission can stay true.
	 */
	public void setUrlAnalyze(boolean analyze) {
		urlAnalyze = analyze;
		if (urlAnalyze) {
			setPermission(PERMISSION_MASK.PUB_EVENT_NEED_PARSE_URL, true);
		}
	}

	private boolean urlAnalyze = false;

	public String getProfileBgUrl() {
		return profileBgUrl;
	}

	public void setProfileBgUrl(String profileBgUrl) {
		this.profileBgUrl = profileBgUrl;
	}

	private long eventCount;
	public long getEventCount() {
        return eventCount;
    }
	public void setEventCount(long count) {
	    eventCount = count;
	}

	private int trackCount;
	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	private String detailDesc;
	public String getDetailDesc() {
		return detailDesc;
	}

	public void setDetailDesc(String detailDesc) {
		this.detailDesc = detailDesc;
	}

	private boolean isCelebrities = false;
	public boolean isCelebrities() {
		return isCelebrities;
	}

	public void setCelebrities(boolean isCelebrities) {
		this.isCelebrities = isCelebrities;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public boolean isMutual() {
		return mutual;
	}

	public void setMutual(boolean mutual) {
		this.mutual = mutual;
	}

	public String getAlg() {
		return alg;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}

	public int getLastRank() {
		return lastRank;
	}

	public void setLastRank(int lastRank) {
		this.lastRank = lastRank;
	}

	public long getListenSongs() {
		return listenSongs;
	}

	public void setListenSongs(long listenSongs) {
		this.listenSongs = listenSongs;
	}

	private long listenSongs;

	/**
	 * Returns the alias when it is non-blank, otherwise the nickname, which may itself be empty or
	 * null.
	 */
	public String getAliasNone() {
		return StringUtils.isNotBlank(alias) ? alias : nickname;
	}

	/**
	 * Starts at -1, so a value of zero or more shows that a figure was actually set.
	 */
	private double fansProfit = -1;

	public double getFansProfit() {
		return fansProfit;
	}

	public void setFansProfit(double fansProfit) {
		this.fansProfit = fansProfit;
	}

	public Profile(){

	}

	/**
	 * Only alias is filled; every other field keeps its declared default.
	 */
	public Profile(String alias){
		this.alias = alias;
	}


	/**
	 * Every star helper reads and writes this one file. Keys are song ids in decimal text and
	 * values are always empty, so only a key's presence matters.
	 */
	private static SharedPreferences getStarMusicIdsSharedPreferences() {
		return AppPreferences.getPreferencesByName("starMusicIds");
	}

	public static final String STAR_MUSIC_ACTION = "com.netease.music.action.STAR_MUSIC";
	/**
	 * Passes isSingle true, so adding through this overload commits the ids but sends no
	 * broadcast.
	 */
	public static void addStarMusicIds(Collection<Long> ids) {
		addStarMusicIds(ids, true);
	}

	/**
	 * Writes every id in one editor and commits synchronously. Only when isSingle is false does it
	 * broadcast type 1 with the ids. An empty collection still commits and, if broadcasting, sends
	 * an empty list.
	 */
	public static void addStarMusicIds(Collection<Long> ids, boolean isSingle) {
		SharedPreferences.Editor prefsEdit = getStarMusicIdsSharedPreferences().edit();
		// The ids are copied into an ArrayList because that concrete type is what
		// sendStarBroadcast puts into the Intent as a serializable extra.
		final ArrayList<Long> idList = new ArrayList<Long>(ids);
		for (Long id : ids) {
			prefsEdit.putString(String.valueOf(id), "");
		}
		prefsEdit.commit();
		if (!isSingle)
			sendStarBroadcast(1, idList);
	}

	/**
	 * Removes the keys in one synchronous commit and then always broadcasts type -1, even when
	 * none of the ids were stored.
	 */
	public static void removeStarMusicIds(Collection<Long> ids) {
		SharedPreferences.Editor prefsEdit = getStarMusicIdsSharedPreferences().edit();
		final ArrayList<Long> idList = new ArrayList<Long>(ids);
		for (Long id : ids) {
			prefsEdit.remove(String.valueOf(id));
		}
		prefsEdit.commit();
		sendStarBroadcast(-1, idList);
	}

	/**
	 * Receivers read the "type" extra as 1 for added or -1 for removed, and the "ids" extra as the
	 * affected song ids.
	 */
	private static void sendStarBroadcast(int type, ArrayList<Long> ids) {
		final Intent intent = new Intent(STAR_MUSIC_ACTION);
		intent.putExtra("type", type);
		intent.putExtra("ids", ids);
		NeteaseMusicApplication.getInstance().sendBroadcast(intent);
	}

	/**
	 * Clears the file and commits, then adds the new ids in a second commit. No broadcast is sent
	 * because the single-argument add is used.
	 */
	public static void refreshStarMusicIds(List<Long> ids) {
		getStarMusicIdsSharedPreferences().edit().clear().commit();
		addStarMusicIds(ids);
	}

	/**
	 * Empties the file without any broadcast. apply, which writes asynchronously, exists only from
	 * API level 9, so older devices fall back to the blocking commit.
	 */
	public static void clearStarMusicIds() {
		SharedPreferences.Editor prefsEdit = getStarMusicIdsSharedPreferences().edit().clear();
		if (Build.VERSION.SDK_INT >= 9) {
			prefsEdit.apply();
		} else {
			prefsEdit.commit();
		}
	}

	/**
	 * A song counts as starred exactly when its id string is a key in the file; the stored value
	 * is ignored.
	 */
	public static boolean isMyStarMusic(long songId) {
		return getStarMusicIdsSharedPreferences().contains(String.valueOf(songId));
	}

	private List<String> expertTags;

	public List<String> getExpertTags() {
		return expertTags;
	}

	public void setExpertTags(List<String> expertTags) {
		this.expertTags = expertTags;
	}

	public boolean isExpert(){
		return expertTags != null && expertTags.size() > 0;
	}

	public CharSequence getArtistName() {
		return artistName;
	}

	public void setArtistName(CharSequence artistName) {
		this.artistName = artistName;
	}

	private boolean isInBlacklist;
	public boolean isInBlacklist() {
		return isInBlacklist;
	}

	public void setInBlacklist(boolean isInBlacklist) {
		this.isInBlacklist = isInBlacklist;
	}

	private String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Builds a lightweight copy holding only the identity and display fields. Counts, tags,
	 * permissions and the song list keep their defaults, and a null source gives null.
	 */
	public static Profile buildSimpleProfile(Profile src) {
		if (src == null) {
			return null;
		}
		Profile dest = new Profile();
		dest.setArtistId(src.getArtistId());
		dest.setUserId(src.getUserId());
		dest.setUserType(src.getUserType());
		dest.setNickname(src.getNickname());
		dest.setAvatarImgId(src.getAvatarImgId());
		dest.setUserName(src.getUserName());
		dest.setGender(src.getGender());
		dest.setAccountStatus(src.getAccountStatus());
		// The copy stores the result of getAvatarUrl, so an avatar derived from the image id
		// becomes a literal URL in the new profile.
		dest.setAvatarUrl(src.getAvatarUrl());
		dest.setVipType(src.getVipType());
		return dest;
	}

	/**
	 * True for trial (5), plain (10) or any code of 11 or more; false for NotVip and any other
	 * value.
	 */
	public boolean isWhateverVip(){
	    return isPlainVip() || isVipPro() || isTrialVip();
	}

	/**
	 * Counts trial and plain VIP only. A pro user (11 or more) makes this false, so callers that
	 * also accept pro must use isWhateverVip.
	 */
	public boolean isVip(){
	    return isPlainVip() || isTrialVip();
	}

	public boolean isVipPro(){
		return vipType>=11;
	}

	public boolean isPlainVip(){
	    return vipType==10;
	}

	public boolean isTrialVip(){
        return vipType==5;
    }

	public boolean isMusician() {
		return userType == USERTYPE.MUSICIAN;
	}

	private String mainDrawerStoreThumbnail;
	public String getMainDrawerStoreThumbnail() {
		return mainDrawerStoreThumbnail;
	}

	public void setMainDrawerStoreThumbnail(String mainDrawerStoreThumbnail) {
		this.mainDrawerStoreThumbnail = mainDrawerStoreThumbnail;
	}

	private String mainDrawerThemeThumbnail;

	public String getMainDrawerThemeThumbnail() {
		return mainDrawerThemeThumbnail;
	}

	public void setMainDrawerThemeThumbnail(String mainDrawerThemeThumbnail) {
		this.mainDrawerThemeThumbnail = mainDrawerThemeThumbnail;
	}

	public boolean isAdValid() {
		return adValid;
	}

	public void setAdValid(boolean adValid) {
		this.adValid = adValid;
	}
}
