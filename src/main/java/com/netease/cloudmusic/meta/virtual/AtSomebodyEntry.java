package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.utils.PinyinUtils;
import com.netease.cloudmusic.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A person offered when writing "@": a followed user, or just the typed name. allPinyin and
 * aliasPinyin hold every pinyin reading of the nickname and alias for the search; catalogStr is
 * the index letter ("*" for names that don't start with a letter or a Chinese character).
 * Two entries are the same person when user id and nickname match.
 */
public class AtSomebodyEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private long userId;
    private String nickname;
    private String alias;
    private String avatarUrl;
    private int authStatus;
    private int vipType;
    private int userType;
    private int gender;
    private HashSet<String> allPinyin;
    private HashSet<String> aliasPinyin;
    private String catalogStr;
    private boolean isRecentEntry;
    private boolean keyNickname = true;

    /**
     * A name typed by the user that belongs to nobody in the list.
     */
    public AtSomebodyEntry(String nickname) {
        this.nickname = nickname;
        this.catalogStr = "*";
    }

    public AtSomebodyEntry(long userId, String nickname, String alias, String avatarUrl, int authStatus, int vipType,
                           int userType, int gender, HashSet<String> allPinyin, HashSet<String> aliasPinyin) {
        this.userId = userId;
        this.nickname = nickname;
        this.alias = alias;
        this.avatarUrl = avatarUrl;
        this.authStatus = authStatus;
        this.vipType = vipType;
        this.userType = userType;
        this.gender = gender;
        this.allPinyin = allPinyin;
        this.aliasPinyin = aliasPinyin;
        String sortName = StringUtils.isNotBlank(alias) ? alias : nickname;
        this.catalogStr = StringUtils.isNotBlank(sortName) ? PinyinUtils.getInitialLetter(sortName).toUpperCase() : "*";
    }

    /**
     * What the recent list keeps of an entry.
     */
    public static JSONObject toJson(AtSomebodyEntry entry) {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", entry.userId);
            json.put("nickname", entry.nickname);
            json.put("alias", entry.alias);
            json.put("avatarUrl", entry.avatarUrl);
            json.put("authStatus", entry.authStatus);
            json.put("vipType", entry.vipType);
            json.put("userType", entry.userType);
            json.put("gender", entry.gender);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads what toJson wrote; null when the nickname is missing.
     */
    public static AtSomebodyEntry toEntry(JSONObject json) {
        String nickname = json.optString("nickname", null);
        if (StringUtils.isBlank(nickname)) {
            return null;
        }
        AtSomebodyEntry entry = new AtSomebodyEntry(nickname);
        entry.userId = json.optLong("userId");
        entry.alias = json.optString("alias", null);
        entry.avatarUrl = json.optString("avatarUrl", null);
        entry.authStatus = json.optInt("authStatus");
        entry.vipType = json.optInt("vipType");
        entry.userType = json.optInt("userType");
        entry.gender = json.optInt("gender");
        return entry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AtSomebodyEntry)) {
            return false;
        }
        AtSomebodyEntry other = (AtSomebodyEntry) o;
        return userId == other.userId && (nickname == null ? other.nickname == null : nickname.equals(other.nickname));
    }

    @Override
    public int hashCode() {
        return 31 * (int) (userId ^ (userId >>> 32)) + (nickname != null ? nickname.hashCode() : 0);
    }

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAlias() {
        return alias;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public int getVipType() {
        return vipType;
    }

    public int getUserType() {
        return userType;
    }

    public int getGender() {
        return gender;
    }

    public HashSet<String> getAllPinyin() {
        return allPinyin;
    }

    public HashSet<String> getAliasPinyin() {
        return aliasPinyin;
    }

    public String getCatalogStr() {
        return catalogStr;
    }

    public void setCatalogStr(String catalogStr) {
        this.catalogStr = catalogStr;
    }

    public boolean isRecentEntry() {
        return isRecentEntry;
    }

    public void setIsRecentEntry(boolean isRecentEntry) {
        this.isRecentEntry = isRecentEntry;
    }

    /**
     * Whether the search matched the nickname rather than the alias.
     */
    public boolean isKeyNickname() {
        return keyNickname;
    }

    public void setKeyNickname(boolean keyNickname) {
        this.keyNickname = keyNickname;
    }
}
