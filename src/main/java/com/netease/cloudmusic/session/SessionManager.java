/*
 * Process-wide store for the current user's session, kept as a lazily created singleton that
 * release drops. Values live in a concurrent in-memory map, and profile, account and follows are
 * also written to internal storage and read back on a cache miss. Profile and account reads reuse
 * the cached object only while the matching file's modification time equals the time recorded at
 * the last disk read, so a changed file forces a reload. Most other getters derive user id, VIP,
 * level, point and push flags from getProfile or the pushNewAll entry, and return fixed defaults
 * when nothing is stored.
 */
package com.netease.cloudmusic.session;

import com.alibaba.fastjson.JSON;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.meta.Account;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.PushMessage;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.TextFileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    /**
     * Created on the first getInstance and reset to null by release, both under the class lock.
     */
    private static SessionManager instance = null;
    /**
     * Returned by getUserId when no profile can be loaded; it is mutable and static, so every
     * instance shares it.
     */
    public static long defaultUserId = 0;
    /** The user id of a guest or of no login; signed-in users have greater ones */
    public static final long ANONYMOUS_USER_ID = 0;
    /**
     * Backs put, get and remove. A ConcurrentHashMap rejects null keys and values, which is why
     * put skips null values and getProfile/getAccount remove the entry instead of storing null.
     */
    private Map<String, Object> cache = new ConcurrentHashMap<>();
    /**
     * Holds the file time seen at the last disk read of the profile, starting at 0;
     * accountModified does the same for the account.
     */
    private long profileModified = 0;
    private long accountModified = 0;
    private long followsModified = 0;
    /**
     * Used only for their modification times; the data itself is read and saved through
     * NeteaseMusicUtils by name.
     */
    File accountFile;
    File profileFile;

    /**
     * Needs the application instance to exist, since both paths are built from its files
     * directory.
     */
    public SessionManager() {
        accountFile = new File(NeteaseMusicApplication.getInstance().getFilesDir(), "Session.Account");
        profileFile = new File(NeteaseMusicApplication.getInstance().getFilesDir(), "Session.Profile");
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * A null value is dropped, which leaves any entry already under the key in place.
     */
    public void put(String key, Object value){
        if(value != null)
            cache.put(key, value);
    }

    public void remove(String key){
        cache.remove(key);
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * The cache is updated before the list is written to internal storage as JSON.
     */
    public synchronized void setFollows(List<Profile> follows) {
        this.put("Session.Follows", follows);
        TextFileUtils.writeInternalFile(NeteaseMusicApplication.getInstance(), "Session.Follows",
                JSON.toJSONString(follows));
    }

    public synchronized List<Profile> getFollows() {
        List<Profile> ret;

        // Unlike getProfile, there is no file-time check: once cached, the list is served until
        // clearFollows, remove or clearCache drops it. A null parse result is not cached, so the
        // next call reads the file again.
        if (cache.get("Session.Follows") != null) {
            ret = (List<Profile>) cache.get("Session.Follows");
        } else {
            ret = JSON.parseArray(TextFileUtils.readInternalFile(NeteaseMusicApplication.getInstance(),
                    "Session.Follows"), Profile.class);
            if (ret != null)
                cache.put("Session.Follows", ret);
        }
        return ret;
    }

    /**
     * profileModified is not updated here, so if the save changes profileFile's time, the next
     * getProfile reads the profile back from disk once.
     */
    public synchronized void setProfile(Profile profile) {
        this.put("Session.Profile", profile);
        NeteaseMusicUtils.saveObject(NeteaseMusicApplication.getInstance(), profile, "Session.Profile");
    }

    public synchronized void setAccount(Account account) {
        this.put("Session.Account", account);
        NeteaseMusicUtils.saveObject(NeteaseMusicApplication.getInstance(), account, "Session.Account");
    }

    public synchronized Profile getProfile() {
        Profile ret;

        // Example: a disk read at file time T sets profileModified to T. While
        // profileFile.lastModified() still returns T, the cached object is returned without disk
        // access.
        if (cache.containsKey("Session.Profile")
                && cache.get("Session.Profile") != null // Profile 可能是空的。
                && profileFile.lastModified() == profileModified) {
            ret = (Profile) cache.get("Session.Profile");
        } else {
            ret = (Profile) NeteaseMusicUtils.readObject(NeteaseMusicApplication.getInstance(),
                    "Session.Profile");
            if (ret == null){ //兼容新老版本的缓存，老版本 "com.netease.cloudmusic.d.a.Profile"，新版本“Session.Profile”
                ret = (Profile) NeteaseMusicUtils.readObject(NeteaseMusicApplication.getInstance(),
                        "com.netease.cloudmusic.d.a.Profile");
                // When the profile is found under the second name, setProfile stores it under
                // Session.Profile, so later reads succeed on the first name.
                if (ret != null)
                    setProfile(ret);
            }
            // A null result is removed rather than stored, since the map cannot hold null.
            if (ret != null)
                cache.put("Session.Profile", ret);
            else
                cache.remove("Session.Profile");

            // Read after any setProfile call above, so a rewrite made during this call is already
            // part of the recorded time.
            profileModified = profileFile.lastModified();
        }

        return ret;
    }

    /**
     * User point status 1 counts as active; a missing profile or user point gives false.
     */
    public boolean isUserPointActive() {
        return getProfile() != null && getProfile().getUserPoint() != null
                && getProfile().getUserPoint().getStatus() == 1;
    }

    public boolean isMobileSigned() {
        return getProfile() != null && getProfile().isMobileSign();
    }

    public long getPointBalance() {
        return (getProfile() != null && getProfile().getUserPoint() != null ? getProfile().getUserPoint().getBalance() : 0);
    }

    /**
     * Returns -1 with no profile, which keeps that case apart from a real zero profit.
     */
    public double getFansProfit2() {
        return (getProfile() != null ? getProfile().getFansProfit() : -1);
    }

    /**
     * Changes only the in-memory profile object; nothing here saves it, so a later reload from
     * disk replaces the new balance.
     */
    public void addPointBalance(int pointBalance) {
        if (getProfile() != null && getProfile().getUserPoint() != null) {
            getProfile().getUserPoint().addBalance(pointBalance);
        }
    }

    public void markMobileSigned() {
        if (getProfile() != null) {
            getProfile().setMobileSign(true);
        }
    }

    public int getLevel2() {
        return (getProfile() != null ? getProfile().getLevel() : 0);
    }

    public int getDjStatus2(){
        return (getProfile() != null ? getProfile().getDjStatus() : 0);
    }

    /**
     * With no profile this returns defaultUserId, which is 0 unless it is assigned elsewhere.
     */
    public long getUserId() {
        Profile profile = getProfile();
        return (profile != null ? profile.getUserId() : defaultUserId);
    }

    /**
     * Follows the same cache and file-time rule as getProfile, applied to accountFile and
     * accountModified, including the second-name fallback.
     */
    public synchronized Account getAccount() {
        Account ret;
        if (cache.containsKey("Session.Account") && cache.get("Session.Account") != null
                && accountFile.lastModified() == accountModified) {
            ret = (Account) cache.get("Session.Account");
        } else {
            ret = (Account) NeteaseMusicUtils.readObject(NeteaseMusicApplication.getInstance(),
                    "Session.Account");
            if (ret == null){ //兼容新老版本的缓存，老版本 "com.netease.cloudmusic.d.a.Account"，新版本“Session.Account”
                ret = (Account) NeteaseMusicUtils.readObject(NeteaseMusicApplication.getInstance(),
                        "com.netease.cloudmusic.d.a.Account");
                if (ret != null)
                    setAccount(ret);
            }
            if (ret != null)
                cache.put("Session.Account", ret);
            else
                cache.remove("Session.Account");

            accountModified = accountFile.lastModified();
        }
        return ret;
    }

    /**
     * Drops both the cached list and the stored file, so getFollows finds neither copy afterwards.
     */
    public void clearFollows() {
        cache.remove("Session.Follows");
        NeteaseMusicApplication.getInstance().deleteFile("Session.Follows");
    }

    public Object get(String key) {
        return cache.get(key);
    }

    /**
     * Reads the PushMessage stored under pushNewAll through put. A missing message gives false;
     * otherwise any event count above 0 counts.
     */
    public boolean hasPushEvent() {
        PushMessage pushMessage = (PushMessage) getInstance().get("pushNewAll");
        if (pushMessage == null) {
            return false;
        } else {
            return pushMessage.getEvent() > 0;
        }
    }

    /**
     * True when the new friend count plus the celebrity count is above 0; for example, 0 + 2 gives
     * true.
     */
    public boolean hasNewSocialPush() {
        PushMessage pushMessage = (PushMessage) getInstance().get("pushNewAll");
        if (pushMessage == null) {
            return false;
        } else {
            return pushMessage.getNewFiendCount() + pushMessage.getCelebrityCount() > 0;
        }
    }
    public PushMessage getPushMessage(){
        return (PushMessage) getInstance().get("pushNewAll");
    }


    /**
     * Returns 0 when no push message is cached.
     */
    public int getPushMoreCount(){
        if(getPushMessage() != null) {
            return getPushMessage().getTotalMoreCount();
        } else {
            return 0;
        }
    }

    public int getVipType2() {
        return (getProfile() != null ? getProfile().getVipType() : 0);
    }

    public long getExpireTime2() {
        return (getProfile() != null ? getProfile().getExpireTime() : 0);
    }

    /**
     * True if any of the three VIP checks holds; each check loads the profile again through
     * getProfile.
     */
    public boolean isAnyVip() {
        return isPlainVipUser() || isVipProUser() || isTrialVipUser();
    }

    public boolean isMusicianUser() {
        Profile profile = getProfile();
        return (profile != null ? profile.isMusician() : false);
    }

    public boolean isPlainVipUser() {
        return (getProfile() != null ? getProfile().isPlainVip() : false);
    }

    public boolean isTrialVipUser() {
        return (getProfile() != null ? getProfile().isTrialVip() : false);
    }

    public boolean isVipProUser() {
        return (getProfile() != null ? getProfile().isVipPro() : false);
    }


    /**
     * No profile gives false; only a loaded profile whose isAdValid is false gives true.
     */
    public boolean isAdHidden() {
        return getProfile() != null && !getProfile().isAdValid();
    }

    public Object getCache(String key) {
        return get(key);
    }

    public void removeCache(String key) {
        remove(key);
    }

    /** Drops the session cache on an account change or sign-out; the next getInstance builds it again */
    public void release() {
        // Clearing first empties the map for any caller still holding this object. instance is
        // nulled only if it is still this one, so an instance made by a later getInstance is kept.
        clearCache();
        synchronized (SessionManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The login type, see AppConstants.AccountState */
    public void setAccountState(int state) {
        // Stored in both the cache and preferences. apply() writes preferences asynchronously, but
        // the cache makes the new value visible at once.
        put("Session.AccountState", state);
        com.netease.cloudmusic.utils.AppPreferences.getPreferences().edit().putInt("accountState", state).apply();
    }

    public int getAccountState() {
        // The cache wins. On a miss, the preference value is read with a default of 0 and is not
        // put back into the cache. The cast works because setAccountState autoboxes the int to an
        // Integer.
        Object state = get("Session.AccountState");
        return state != null ? (Integer) state
                : com.netease.cloudmusic.utils.AppPreferences.getPreferences().getInt("accountState", 0);
    }

    /**
     * Returns the same object as getProfile. Most methods from here down delegate to ones above
     * and keep their no-profile defaults.
     */
    public Profile getPlayerProgram() {
        return getProfile();
    }

    public double getProfit() {
        return getFansProfit2();
    }

    public long getPoints() {
        return getPointBalance();
    }

    public void addPoints(Integer points) {
        // The null check avoids a NullPointerException from unboxing when passing the value to
        // addPointBalance(int).
        if (points != null) {
            addPointBalance(points);
        }
    }

    public int getLevel() {
        return getLevel2();
    }

    public int getVipType() {
        return getVipType2();
    }

    public long getVipExpireTime() {
        return getExpireTime2();
    }

    public boolean isSignedIn() {
        return isMobileSigned();
    }

    public void markSignedIn() {
        markMobileSigned();
    }

    public boolean isVip() {
        return isAnyVip();
    }

    public boolean isVipPro() {
        return isVipProUser();
    }

    /** Lossless quality is a membership benefit */
    public boolean hasLosslessPrivilege() {
        return isAnyVip();
    }

    /** The points safety check is done on a web page; the server then marks it in the profile */
    public boolean isSecurityVerified() {
        // Applies the same test as isUserPointActive: user point status 1.
        return getProfile() != null && getProfile().getUserPoint() != null && getProfile().getUserPoint().getStatus() == 1;
    }

    /** The drawer's message badge: the inbox's unread count plus new followers */
    public int getUnreadCount() {
        return getPushMoreCount();
    }

    public String getDebugInfo() {
        // With no profile and defaultUserId 0, this gives " uid=0 vip=0 pro=false", including the
        // leading space.
        return " uid=" + getUserId() + " vip=" + getVipType2() + " pro=" + isVipProUser();
    }
}
