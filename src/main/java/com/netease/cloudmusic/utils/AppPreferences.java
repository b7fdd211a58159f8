/*
 * Wraps the app's SharedPreferences files behind typed static getters and setters, each reading or
 * writing one fixed key with its own default. Nearly all settings live in the main file from
 * getPreferences(), which openPreferences always routes through TreasurePreferences; local music
 * scan settings live in a separate localmusic_scan file opened by name through Context. Several
 * values are small int state machines, such as 0/1/2 for reward hints or -1 versus a play count
 * for the flow-free guide. Some readers combine several keys or consult DataPackageManager, the
 * clock or the file system. Writes use either apply(), which is asynchronous, or commit(), which
 * is synchronous, chosen per key.
 */
package com.netease.cloudmusic.utils;

import android.content.SharedPreferences;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.activity.LyricPlayerActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.dao.LocalMusicDao;
import com.netease.cloudmusic.module.datapackage.DataPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences {
    /**
     * Passes handleTreasure as true, so the main file always goes through TreasurePreferences,
     * whatever the name list in openPreferences says.
     */
    public static SharedPreferences getPreferences() {
        return openPreferences("com.netease.cloudmusic.preferences", true);
    }

    /**
     * 按名字打开SharedPreferences，部分文件会通过Treasure库打开
     */
    public static SharedPreferences getPreferencesByName(String name) {
        return openPreferences(name, false);
    }


    /**
     *
     * @param name sharedpreferences名字
     * @param handleTreasure 是否强制通过treasure库打开
     */
    public static SharedPreferences openPreferences(String name, boolean handleTreasure) {
        // The three names listed here, or any name when handleTreasure is true, are opened through
        // TreasurePreferences. Every other name goes through Context.getSharedPreferences. So getPreferences()
        // and getPreferencesByName() with the main file name reach the same store. The name must
        // not be null when handleTreasure is false, because equals() is called on it.
        if ( !handleTreasure && ! ( name.equals("com.netease.cloudmusic.preferences")
                || name.equals("additional_perfer_file")
                || name.equals("starMusicIds"))) {
            return NeteaseMusicApplication.getInstance().getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
        } else {
            return org.xjy.android.treasure.TreasurePreferences.getPreferences(NeteaseMusicApplication.getInstance(), name);
        }
    }


    public static boolean isFilterLocalMusicDuration() {
        return getPreferences().getBoolean("filterLocalMusicDuration", true);
    }

    public static void setFilterLocalMusicDuration(boolean filterLocationMusicDuration) {
        getPreferences().edit().putBoolean("filterLocalMusicDuration", filterLocationMusicDuration).apply();
    }

    public static boolean isPatternLockEnabled() {
        // Pattern lock counts as on only when the stored value is exactly 2; with nothing stored,
        // getLockScreenPattern falls back to PrefsUtils.getModelVariant(), so the default depends
        // on that value.
        return getLockScreenPattern() == 2;
    }

    public static String getDomainOverride() {
        return getPreferences().getString("domainChange", "igame.163.com");
    }


    public static void setDomainOverride(String domain) {
        // Uses commit(), so the new domain is written before the method returns, unlike the
        // setters here that use apply().
        getPreferences().edit().putString("domainChange", domain).commit();
    }

    public static void setVehicleFMFirstUse(boolean firstUse) {
        getPreferences().edit().putBoolean("vehicleFMFirstUse", firstUse).commit();
    }

    public static boolean isVehicleFMFirstUse() {
        return getPreferences().getBoolean("vehicleFMFirstUse", true);
    }

    /**
     * Index into the five cache sizes that getCacheLimit derives from; defaults to 1.
     */
    public static int getCacheCeilIndex() {
        return getPreferences().getInt("cacheCeil", 1);
    }

    /**
     * A stored cacheLimits value wins; otherwise the limit is derived from the cacheCeil index on
     * each call until something stores it.
     */
    public static long getCacheLimit() {
        if (getPreferences().contains("cacheLimits")) {
            return getPreferences().getLong("cacheLimits", 200);
        } else {
            final int index = getCacheCeilIndex();
            // The index must lie in 0 to 4 or this lookup throws ArrayIndexOutOfBoundsException;
            // with the default index 1 the limit is 200.
            final int cacheLimit = (new int[]{100, 200, 300, 500, 1024})[index];
            // Only the play process persists the derived limit, so in other processes the key can
            // stay absent and every call takes this branch again.
            if (NeteaseMusicApplication.getInstance().isPlayProcess()) {
                setCacheLimit(cacheLimit);
            }
            // AppConstants is updated on every derivation, in any process, so it matches the value
            // returned here.
            AppConstants.setCacheLimit(cacheLimit);
            return cacheLimit;
        }
    }


    public static void setCacheLimit(long cacheLimit) {
        getPreferences().edit().putLong("cacheLimits", cacheLimit).apply();
    }


    /**
     * Stores -1, the value that countPlayMusicFlowFreeGuide and shouldShowFlowFreeGuide treat as
     * the end of counting.
     */
    public static void resetPlayMusicFlowFreeGuide() {
        SharedPreferences preferences = getPreferences();
        PrefsUtils.commitPreferences(preferences.edit().putInt("playMusicFlowFreeGuide", -1));
    }


    /**
     * Counts an online song started on a carrier network with no active or pending data package, until the guide has
     * been shown (-1); returns the count.
     */
    public static int countPlayMusicFlowFreeGuide() {
        SharedPreferences preferences = getPreferences();
        int guide = preferences.getInt("playMusicFlowFreeGuide", 0);
        if (guide != -1 && DataPackageManager.isCarrierNetwork() && !DataPackageManager.isActiveOrPending()) {
            // The pre-increment means the new count is both stored and returned: a stored 1
            // becomes 2, which is enough for shouldShowFlowFreeGuide.
            PrefsUtils.commitPreferences(preferences.edit().putInt("playMusicFlowFreeGuide", ++guide));
        }
        return guide;
    }

    /**
     * True only on a carrier network with no active or pending data package, when the counter is
     * not -1 and is at least 2; a missing counter reads as 0 and gives false.
     */
    public static boolean shouldShowFlowFreeGuide() {
        if (DataPackageManager.isCarrierNetwork()
            && !DataPackageManager.isActiveOrPending()) {
            int guide = getPreferences().getInt("playMusicFlowFreeGuide", 0);
            if (guide != -1 && guide >= 2) {
                return true;
            }
        }
        return false;
    }



    public static boolean shouldCheckMiUiSystem() {
        return !getPreferences().getBoolean("hadCheckMiUiSystem", false);
    }

    public static void markMiUiSystemChecked() {
        PrefsUtils.commitPreferences(getPreferences().edit().putBoolean("hadCheckMiUiSystem", true));
    }

    /**
     * Defaults to true, so a scan is requested until setNeedScanLocalMusicForNewUser(false) is
     * stored.
     */
    public static boolean needsLocalMusicScan() {
        return  getPreferences().getBoolean("needScanLocalMusicForNewUser", true);
    }

    public static String getMainPageOrder() {
        // The default is an underscore-joined list of indices; the key is spelled mainPageOder,
        // and changing it would stop reading values already stored under it.
        return getPreferences().getString("mainPageOder", "0_1_2_3_4");
    }

    public static void setMainPageOrder(String order) {
        PrefsUtils.commitPreferences(getPreferences().edit().putString("mainPageOder", order));
    }

    public static void setNeedScanLocalMusicForNewUser(boolean need) {
        PrefsUtils.commitPreferences(getPreferences().edit().putBoolean("needScanLocalMusicForNewUser", need));
    }

    public static boolean isDlnaSwitchOn() {
        return getPreferences().getBoolean("dlnaSwitcher", false);
    }

    public static void setDlnaSwitch(boolean on) {
        PrefsUtils.commitPreferences(getPreferences().edit().putBoolean("dlnaSwitcher", on));
    }

    public static void setNeedDisplayDlnaDevices(boolean need) {
        PrefsUtils.commitPreferences(getPreferences().edit().putBoolean("needDisplayDlnaDevices", need));
    }

    public static boolean isNeedDisplayDlnaDevices() {
        return getPreferences().getBoolean("needDisplayDlnaDevices", true);
    }

    /**
     * Reads a string of the form prefix_level for the given report type and returns the part after
     * the underscore as an int; for example a stored "a_3" gives 3.
     */
    public static int getLyricPointLevelLimit(LyricPlayerActivity.LyricReportType type) {
        int level = 1;
        try {
            String postfix = null;
            if (type == LyricPlayerActivity.LyricReportType.LYRIC_QFY) {
                postfix = "qfyPointLevelLimit";
            } else if (type == LyricPlayerActivity.LyricReportType.LYRIC_QGC) {
                postfix = "qgcPointLevelLimit";
            } else if (type == LyricPlayerActivity.LyricReportType.LYRIC_QGD) {
                postfix = "qgdPointLevelLimit";
            }
            // Any other type, a blank or missing value, a value that does not split into exactly
            // two parts, or a non-numeric level leaves the default 1; parse errors are caught and
            // printed.
            if (postfix != null) {
                String limitPoint = getPreferences().getString(postfix, "");
                if (StringUtils.isNotBlank(limitPoint)) {
                    String[] founAndLevel = limitPoint.split("_");
                    if (founAndLevel.length == 2) {
                        level = Integer.parseInt(founAndLevel[1]);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return level;
    }


    public static void resetDownloadQuality() {
        SharedPreferences pref = getPreferences();
        NeteaseMusicApplication instance = NeteaseMusicApplication.getInstance();
        // Stores the fourth entry of the playQualityValue resource array, which therefore needs at
        // least four items.
        int[] vals = instance.getResources().getIntArray(R.array.playQualityValue);
        pref.edit().putInt("downloadQuality", vals[3]).commit();
    }


    public static void setTrackAddPicPermissionToast(String toast) {
        getPreferences().edit().putString("trackAddPicPermissonToast", toast).commit();
    }


    /**
     * Kept in the localmusic_scan file, which getPreferencesByName opens through Context rather
     * than TreasurePreferences.
     */
    public static void setLocalMusicAutoScanIncreaseCount(int count) {
        getPreferencesByName("localmusic_scan").edit()
                .putInt("localMusicAutoScanIncreaseCount", count).apply();
    }


    /**
     * Builds the set of folders excluded from local music scanning: the user's stored filter, plus
     * each default scan folder that the server ignore list does not name and that exists on disk.
     */
    public static Set<String> getLocalMusicPathFilter() {
        Set<String> localMusicPathIgnoreSet = new HashSet<>();

        {
            String filter = getPreferencesByName("localmusic_scan").getString("localMusicPathFilterNew2",
                    null);
            if (filter != null) {
                // Stored as one string joined with AppConstants.LIST_SEPARATOR; blank pieces are
                // skipped.
                String[] filterArray = filter.split(AppConstants.LIST_SEPARATOR);
                for (String ignore : filterArray) {
                    if (!StringUtils.isBlank(ignore)) {
                        localMusicPathIgnoreSet.add(ignore);
                    }
                }
            }
        }

        {
            //不在服务器忽略列表中的默认扫描目录也加入过滤
            Set<String> serverFilter = getServerIgnoreFilter();
            for ( String path : AppConstants.getDefaultScanFolders() ) {
                if ( ! serverFilter.contains(path) ) {
                    File f = new File(path);
                    if ( f.exists() ) { //文件不存在不用加入到过滤列表
                        localMusicPathIgnoreSet.add(path);
                    }
                }
            }
        }
        return localMusicPathIgnoreSet;
    }

    /**
     * Overwrites the stored user filter with the string that the first block of
     * getLocalMusicPathFilter splits back apart.
     */
    public static void setLocalMusicPathFilter(Collection<String> localMusicPathIgnoreSet) {
        getPreferencesByName("localmusic_scan").edit().putString("localMusicPathFilterNew2",
                        StringUtils.join(localMusicPathIgnoreSet, AppConstants.LIST_SEPARATOR)).apply();
    }

    /**
     * The caller's filterPathSet must be non-null and mutable because it is changed in place;
     * removals are applied after the merge, so stored {a}, new {b} and removed {a} saves just b.
     */
    public static void saveServerIgnoreFilter(Set<String> filterPathSet,
                                              Set<String> removedPathSet) {
        //合并已保存的项，再去掉被移除的项
        filterPathSet.addAll(getServerIgnoreFilter());
        if ( removedPathSet != null ) {
            filterPathSet.removeAll(removedPathSet);
        }

        getPreferencesByName("localmusic_scan").edit().putString("localMusicPathServerIgnoreFilter",
                        StringUtils.join(filterPathSet, AppConstants.LIST_SEPARATOR)).apply();
    }

    /**
     * Returns Collections.emptySet() when nothing or a blank string is stored; that set is
     * immutable, so callers must copy it before adding. Otherwise it returns a new HashSet of the
     * split pieces.
     */
    public static Set<String> getServerIgnoreFilter() {
        String filter = getPreferencesByName("localmusic_scan").getString("localMusicPathServerIgnoreFilter",
                null);
        if (StringUtils.isBlank(filter)) {
            return Collections.emptySet();
        } else {
            return new HashSet<String>(Arrays.asList(filter.split(AppConstants.LIST_SEPARATOR)));
        }
    }

    public static void clearCustomScanFolders() {
        getPreferencesByName("localmusic_scan").edit().remove("customScanFolders").apply();
    }


    public static void setCustomScanFolders(Collection<String> c) {
        getPreferencesByName("localmusic_scan").edit().putString("customScanFolders",
                StringUtils.join(c, AppConstants.LIST_SEPARATOR)).apply();
    }

    /**
     * Same joined-string format and same immutable empty-set result as getServerIgnoreFilter.
     */
    public static Set<String> getCustomScanFolders() {
        String filter = getPreferencesByName("localmusic_scan").getString("customScanFolders",
                null);
        if (StringUtils.isBlank(filter)) {
            return Collections.emptySet();
        } else {
            return new HashSet<String>(Arrays.asList(filter.split(AppConstants.LIST_SEPARATOR)));
        }
    }


    /**
     * Categories 1, 2, 3 and 4 map to the Music, Artist, Album and Folder keys, as in
     * setLocalMusicSortType; any other value throws IllegalArgumentException.
     */
    public static int getLocalMusicSortType(int category) {
        int sortType;
        if (category == 1) {
            // With no music sort type stored, the default comes from the boolean
            // localMusicSortByAddTime: true gives sortByTime, while false or missing gives
            // sortByMusic.
            sortType = getPreferences().getInt("localMusicSortTypeMusic", getPreferences().getBoolean("localMusicSortByAddTime", false) ? LocalMusicDao.SortType.sortByTime : LocalMusicDao.SortType.sortByMusic);
        } else if (category == 3) {
            sortType = getPreferences().getInt("localMusicSortTypeAlbum", LocalMusicDao.SortType.sortByMusic);
        } else if (category == 2) {
            sortType = getPreferences().getInt("localMusicSortTypeArtist", LocalMusicDao.SortType.sortByMusic);
        } else if (category == 4) {
            sortType = getPreferences().getInt("localMusicSortTypeFolder", LocalMusicDao.SortType.sortByMusic);
        } else {
            throw new IllegalArgumentException("category error:" + category);
        }
        return sortType;
    }

    public static void setLocalMusicSortType(int category, int sortType) {
        String name;
        if (category == 1) {
            name = "localMusicSortTypeMusic";
        } else if (category == 3) {
            name = "localMusicSortTypeAlbum";
        } else if (category == 2) {
            name = "localMusicSortTypeArtist";
        } else if (category == 4) {
            name = "localMusicSortTypeFolder";
        } else {
            throw new IllegalArgumentException("category error:" + category);
        }

        getPreferences().edit().putInt(name, sortType).apply();
    }


    /**
     * True only when the thumbnail is not blank, differs from what setThumbnail saved for this
     * type, and at least a day has passed since firstOpenAppTime. Types other than 3 compare the
     * id parsed from the URL, as a string; type 3 compares the raw text.
     */
    public static boolean isThumbnailUpdated(int type, String thumbnail) {
        if (!StringUtils.isBlank(thumbnail)) {
            String img = thumbnail;
            if (type != 3) {
                img = "" + ImageUrlUtils.parseIdFromUrl(thumbnail);
            }
            String key = getThumbnailKey(type);
            if (!getPreferences().getString(key, "").equals(img) && isFirstOpenAppOverOneDay()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Uses each array index as the thumbnail type, so the array order must follow getThumbnailKey:
     * 0 store, 1 theme, 2 alarm star, 3 VIP hint, 4 alarm ad. It stops at the first updated entry,
     * and null or empty input gives false.
     */
    public static boolean hasThumbnailChanged(String[] thumbnails ) {
        if (thumbnails==null || thumbnails.length==0) {
            return false;
        }

        for (int i = 0; i < thumbnails.length; i++) {
            if (isThumbnailUpdated(i, thumbnails[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unmapped type yields null instead of a key.
     */
    private static String getThumbnailKey(int type) {
        if (type == 0) {
            return "mainDrawerStoreThumbnail";
        } else if (type == 2) {
            return "mainDrawerAlarmStarThumbnail";
        } else if (type == 1) {
            return "mainDrawerThemeThumbnail";
        } else if (type == 3) {
            return "mainDrawerVipHint";
        } else if (type == 4) {
            return "mainDrawerAlarmAdThumbnail";
        }
        return null;
    }

    /**
     * Stale when nothing is stored or the stored day string differs from DateUtils.getTodayDay();
     * after saveMainRcmdTime it stays fresh until getTodayDay() returns a different string.
     */
    public static boolean isMainRcmdStale() {
        String lastTime = getPreferences().getString("mainRcmdLastTime", "");
        if (StringUtils.isBlank(lastTime) || !lastTime.equals(DateUtils.getTodayDay())) {
            return true;
        }
        return false;
    }

    public static void saveMainRcmdTime() {
        getPreferences().edit().putString("mainRcmdLastTime", DateUtils.getTodayDay()).commit();
    }




    /**
     * Saves the value that isThumbnailUpdated compares against, in the same form: the parsed id
     * for types other than 3 and the raw string for type 3. A null thumbnail writes nothing.
     */
    public static void setThumbnail(int type, String thumbnail) {
        if (thumbnail!=null) {
            String key = getThumbnailKey(type);
            String img = "";
            if (type != 3) {
                img = img + ImageUrlUtils.parseIdFromUrl(thumbnail);
            } else {
                img = thumbnail;
            }
            getPreferences().edit().putString(key, img).apply();
        }
    }


    public static void setLockScreenPattern(int pattern) {
        getPreferences().edit().putInt("lockScreenPattern", pattern).commit();
    }

    public static int getLockScreenPattern() {
        return getPreferences().getInt("lockScreenPattern", PrefsUtils.getModelVariant());
    }


    public static boolean isShowLyricTranslate() {
        return getPreferences().getBoolean("isShowLyricTranslate", true);
    }


    public static void setUnActivePushContent(String unActivePushContent) {
        getPreferences().edit().putString("unActivePushContent", unActivePushContent).apply();
    }

    public static String getUnActivePushContent() {
        return getPreferences().getString("unActivePushContent", "");
    }

    /**
     * Both the local flag, default true, and the server flag, default false, must be true, so the
     * hint stays hidden until setFMFlipHintFromServer(true).
     */
    public static boolean shouldShowFMFlipHint() {
        final boolean runFMFlipHint = getPreferences().getBoolean("runFMFlipHint", true);
        final boolean runFMFlipHintFromServer = getPreferences().getBoolean("runFMFlipHintFromServer", false);
        return runFMFlipHint && runFMFlipHintFromServer;
    }

    public static void dismissFMFlipHint() {
        // Clears the local flag only while the server flag is on, so a dismissal before the server
        // enables the hint does not suppress it later.
        if (getPreferences().getBoolean("runFMFlipHintFromServer", false)) {
            getPreferences().edit().putBoolean("runFMFlipHint", false).apply();
        }
    }

    public static void setFMFlipHintFromServer(boolean fromServer) {
        getPreferences().edit().putBoolean("runFMFlipHintFromServer", fromServer).apply();
    }

    /**
     * 记录是否是首次进入电台详情页
     */
    public static boolean isFirstEnterRadioPage() {
        return getPreferences()
            .getBoolean("firstEnterRadioPage", true);
    }

    public static void markRadioPageEntered() {
        getPreferences()
            .edit().putBoolean("firstEnterRadioPage", false).commit();
    }

    /**
     * 记录是否是首次进入运动电台详情页
     */
    public static boolean isFirstEnterSportRadioPage() {
        return getPreferences()
                .getBoolean("firstEnterSportRadioPage", true);
    }

    public static void markSportRadioPageEntered() {
        getPreferences()
                .edit().putBoolean("firstEnterSportRadioPage", false).commit();
    }

    /**
     * 保存运动电台广告的开始时间
     */
    public static void setSportRadioAdStartTime(long time) {
        getPreferences()
                .edit().putLong("sportRadioAdStartTime", time).commit();
    }

    /**
     * 获取运动电台保存的广告开始时间
     */
    public static long getSportRadioAdStartTime() {
        return getPreferences().getLong("sportRadioAdStartTime", 0);
    }

    /**
     * 保存正要查看的附近频道id
     */
    public static void saveNearByBannerIds(List<String> bannerIds) {
        // Null or empty input leaves the stored list untouched.
        if (bannerIds == null || bannerIds.size() == 0) return;

        StringBuilder allIds = new StringBuilder(getPreferences().getString("lastViewNearByBannerIds", ""));
        String allIdsString = allIds.toString();
        // An empty stored string splits into one empty element, so the array length here is 1, not
        // 0.
        String[] allIdsArray = allIdsString.split(",");

        // When StringUtils finds the stored list blank, the incoming ids are written as a new
        // comma-joined list. Otherwise each non-blank incoming id not already stored is appended;
        // stored "a,b" with incoming [b, c] becomes "a,b,c".
        if (!StringUtils.isNotBlank(allIds.toString()) && allIdsArray.length != 0) {
            getPreferences().edit().putString("lastViewNearByBannerIds", StringUtils.join(bannerIds, ",")).commit();
        } else {
            for (String bannerId : bannerIds) {
                if (bannerId == null) continue;

                boolean shouldSave = true;
                for (String allIdsString1 : allIdsArray) {
                    if (allIdsString1 == null) continue;

                    if (bannerId.equals(allIdsString1)) {
                        shouldSave = false;
                        break;
                    }
                }

                if (shouldSave && StringUtils.isNotBlank(bannerId)) {
                    allIds.append("," + bannerId);
                }
            }

            getPreferences().edit().putString("lastViewNearByBannerIds", allIds.toString()).apply();
        }

    }

    /**
     * list中是否有本地未保存（用户没看过）的id
     */
    public static boolean hasNewNearByBanner(List<String> bannerIds) {
        if (bannerIds == null || bannerIds.size() == 0) return false;

        String localIdsString = getPreferences().getString("lastViewNearByBannerIds", "");
        // With nothing saved, the split yields a single empty element, so any non-empty incoming
        // id counts as new.
        String[] localIds = localIdsString.split(",");

        if (localIds == null || localIds.length == 0) return true;

        // Returns true at the first incoming id that matches no stored entry; null ids are
        // skipped, so a list holding only nulls gives false.
        for (String bannerId : bannerIds) {
            if (bannerId == null) continue;

            boolean hasNewId = true;
            for (String localId : localIds) {
                if (localId == null) continue;
                if (bannerId.equals(localId)) {
                    hasNewId = false;
                    break;
                }
            }

            if (hasNewId) {
                return true;
            }
        }

        return false;
    }

    /**
     * 记录memfile创建失败标记
     */
    public static void setMemfileFail(boolean fail) {
        getPreferences()
                .edit().putBoolean("memfileFail", fail).commit();
    }
    /**
     * 是否memfile创建失败
     */
    public static boolean isMemfileFail() {
        return getPreferences()
                .getBoolean("memfileFail", false);
    }


    /**
     * 记录是否是首次进入车载播放页
     */
    public static boolean isFirstEnterPlayerVehiclePage() {
        return getPreferences()
                .getBoolean("firstEnterPlayerVehiclePage", true);
    }

    public static void markPlayerVehiclePageEntered() {
        getPreferences()
                .edit().putBoolean("firstEnterPlayerVehiclePage", false).commit();
    }


    /**
     * 是否是自动下载设置默认值
     */
    public static boolean isAutoDownloadApkSettingDefault() {
        // Any stored value other than 0 counts as a choice already made.
        int set = getPreferences().getInt("autoDownloadApkSetting", 0);
        return set == 0;
    }

    /**
     * A three-state int flag under a caller-supplied key in the main file: 0 or missing is
     * neither, while 1 and 2 are written by setStateOne and setStateTwo.
     */
    public static boolean isStateTwo(String name){
        return getPreferences().getInt(name, 0) == 2;
    }

    public static boolean isStateOne(String name){
        return getPreferences().getInt(name, 0) == 1;
    }

    public static void setStateTwo(String name){
        getPreferences().edit().putInt(name, 2).commit();
    }

    public static void setStateOne(String name){
        getPreferences().edit().putInt(name, 1).commit();
    }


    /**
     * 是否是竖屏
     */
    public static boolean isScreenOrientationPortrait() {
        // Only the value 1, which is also the default, means portrait; every other stored value
        // reads as not portrait.
        int type = getPreferences().getInt("screenOrientation", 1);
        return type == 1;
    }

    /**
     * 设置屏幕方向
     */
    public static void setScreenOrientation(int state) {
        getPreferences().edit().putInt("screenOrientation", state).commit();
    }


    /**
     * set Last time show flow free dialog
     */
    public static void setLastFlowFreeDialogShowTime(long time) {
        getPreferences().edit()
                .putLong("lastFlowFreeDialogShowTime", time)
                .apply();
    }

    /**
     * flow free dialog is due this month
     */
    public static boolean isFlowFreeDialogDueThisMonth() {
        // Due whenever the calendar month or year now differs from the month of the last show.
        Calendar calendar = Calendar.getInstance();
        // The same Calendar is reused, so this month and year must be read before setTimeInMillis
        // moves it to the stored time.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int thisMonth = calendar.get(Calendar.MONTH);
        int thisYear = calendar.get(Calendar.YEAR);
        // A never-stored time reads as 0, the epoch, whose year differs from the current one, so
        // the first call reports the dialog as due.
        calendar.setTimeInMillis(getPreferences().getLong("lastFlowFreeDialogShowTime", 0));
        return thisMonth != calendar.get(Calendar.MONTH) || thisYear != calendar.get(Calendar.YEAR);
    }

    /**
     * 得到运动电台离线播放开关的状态
     */
    public static boolean isSportFMOfflineEnabled() {
        return getPreferences().getBoolean("sportFMOfflineSwitch", false);
    }

    /**
     * 设置运动电台离线播放的开关状态
     */
    public static void setSportFMOfflineEnabled(boolean enable) {
        getPreferences().edit().putBoolean("sportFMOfflineSwitch", enable).apply();
    }

    /**
     * 判断是否用过运动电台离线播放功能
     */
    public static boolean hasUsedSportFMOffline() {
        return getPreferences().getBoolean("usedSportFMOffline", false);
    }

    /**
     * 记录用过运动电台离线播放功能
     */
    public static void markSportFMOfflineUsed() {
        getPreferences().edit().putBoolean("usedSportFMOffline", true).apply();
    }

    /**
     * 奖励提醒是否显示在 节目列表中
     */
    public static boolean isRewardHintShownInProgram() {
        // The program-list hint is a three-state int: 0 not shown, 1 shown, 2 confirmed; this
        // check is true for both 1 and 2.
        return getPreferences().getInt("rewardHintShownInProgram", 0) != 0;
    }

    public static void markRewardHintShownInProgram() {
        getPreferences().edit().putInt("rewardHintShownInProgram", 1).commit();
    }


    /**
     * 在节目列表，用户确认奖励或者不想再提醒的意愿
     */
    public static void markRewardHintConfirmedInProgram() {
        getPreferences().edit().putInt("rewardHintShownInProgram", 2).commit();
    }


    /**
     * 用户是否已在节目列表中确认奖励提醒
     */
    public static boolean isRewardHintConfirmedInProgram() {
        return getPreferences().getInt("rewardHintShownInProgram", 0) == 2;
    }


    /**
     * 奖励提醒是否显示在 播放页中
     */
    public static boolean isRewardHintShownInMusicPlayer() {
        // Same 0/1/2 states as the program-list hint, under its own key.
        return getPreferences().getInt("rewardHintShownInMusicPlayer", 0) != 0;
    }

    public static void markRewardHintShownInMusicPlayer() {
        getPreferences().edit().putInt("rewardHintShownInMusicPlayer", 1).commit();
    }

    /**
     * 在播放页，用户确认奖励或者不想再提醒的意愿
     */
    public static void markRewardHintConfirmedInMusicPlayer() {
        getPreferences().edit().putInt("rewardHintShownInMusicPlayer", 2).commit();
    }

    /**
     * 用户是否已在播放页中确认奖励提醒
     */
    public static boolean isRewardHintConfirmedInMusicPlayer() {
        return getPreferences().getInt("rewardHintShownInMusicPlayer", 0) == 2;
    }


    /**
     * 奖励提醒是否显示在 drawer中
     */
    public static boolean isRewardHintShownInDrawer() {
        return getPreferences().getBoolean("rewardHintShownInDrawer", false);
    }

    /**
     * 设置drawer中的奖励显示
     */
    public static void setRewardHintShownInDrawer(boolean shown) {
        getPreferences().edit().putBoolean("rewardHintShownInDrawer", shown).commit();
    }

    /**
     * 获取LeakCanary开关状态
     */
    public static boolean isLeakCanaryEnabled() {
        return getPreferences().getBoolean("enableLeakCanary", false);
    }

    /**
     * 设置LeakCanary开关
     */
    public static void setLeakCanaryEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("enableLeakCanary", enabled).commit();
    }

    /**
     * 设置是否播完停止
     */
    public static void setStopPlayAfterComplete(boolean stopPlayAfterComplete) {
        getPreferences().edit().putBoolean("stopPlayAfterComplete", stopPlayAfterComplete).apply();
    }

    /**
     * 是否播完停止
     */
    public static boolean isStopPlayAfterComplete() {
        return getPreferences().getBoolean("stopPlayAfterComplete", false);
    }

    public static void hidePlaySourceText() {
        getPreferences().edit().putBoolean("showPlaySourceText", false).apply();
    }

    public static boolean isShowPlaySourceText() {
        return getPreferences().getBoolean("showPlaySourceText", true);
    }

    public static boolean isShowSendTrackGuide() {
        return getPreferences().getBoolean("showSendTrackGuide", true);
    }

    public static void dismissSendTrackGuide() {
        // Reads the flag first so that the write is skipped once the guide is already off.
        if (isShowSendTrackGuide()) {
            getPreferences().edit().putBoolean("showSendTrackGuide", false).apply();
        }
    }


    public static int getLastAudioSessionId() {
        return getPreferences().getInt("lastAudioSessionId", 0);
    }

    public static void setLastAudioSessionId(int sessionId) {
        getPreferences().edit().putInt("lastAudioSessionId", sessionId).commit();
    }

    /**
     * 距离APP首次打开是否已满一天
     */
    public static boolean isFirstOpenAppOverOneDay() {
        long now = System.currentTimeMillis();
        // With nothing stored, last is 0 and the difference is the whole epoch time, so the result
        // is true.
        long last = getPreferences().getLong("firstOpenAppTime", 0);

        // 86400000 ms is 24 hours; the check uses elapsed time, not calendar days.
        if (now - last >= 86400000L) {
            return true;
        }

        return false;
    }


    public  static void setBarcodeContent(String content) {
        getPreferences().edit().putString("barcodeContent", content).apply();
    }

    public static String getBarcodeContent() {
        return getPreferences().getString("barcodeContent", "");
    }

    /**
     * 保存本月分享激励的记录
     */
    public static void setShareExciteMonthRecord(String record) {
        getPreferences().edit().putString("shareExciteMonthRecord", record).apply();
    }

    public static String getShareExciteMonthRecord() {
        return getPreferences().getString("shareExciteMonthRecord", "");
    }

    public static void setShareExciteThisMonthShowedTimes(int times) {
        // This counter shares its key with disableShareExciteThisMonth, which stores
        // Integer.MAX_VALUE in it.
        getPreferences().edit().putInt("shareExciteThisMonthShowedTimes", times).apply();
    }

    public static int getShareExciteThisMonthShowedTimes() {
        return getPreferences().getInt("shareExciteThisMonthShowedTimes", 0);
    }

    /**
     * 设置成最大值，表示本月不应该再显示
     */
    public static void disableShareExciteThisMonth() {
        getPreferences().edit().putInt("shareExciteThisMonthShowedTimes", Integer.MAX_VALUE).apply();
    }

    /**
     * 最后一次显示分享激励的日子
     */
    public static void setShareExciteLastShowedDay(int dayId) {
        getPreferences().edit().putInt("shareExciteLastShowedDay", dayId).apply();
    }

    public static int getShareExciteLastShowedDay() {
        return getPreferences().getInt("shareExciteLastShowedDay", 0);
    }


    /**
     * 设置 连续多少天显示分享激励提示
     */
    public static void setShareExciteContinuousTimes(int times) {
        getPreferences().edit().putInt("shareExciteAlreadyContinuousTimes", times).apply();
    }

    public static int getShareExciteContinuousTimes() {
        return getPreferences().getInt("shareExciteAlreadyContinuousTimes", 0);
    }

    /**
     * Forwards to the local music sort type getter, so category must be 1 to 4; it does not read
     * an arbitrary int key.
     */
    public static int getInt(int category) {
        return getLocalMusicSortType(category);
    }

    public static void putInt(int category, int sortType) {
        setLocalMusicSortType(category, sortType);
    }

    /** Whether the drawer's ad image (by position) hasn't been seen yet */
    public static boolean isAdUnread(int position, String thumbnail) {
        // Forwards to isThumbnailUpdated with the position used as the thumbnail type.
        return isThumbnailUpdated(position, thumbnail);
    }

    public static boolean hasUnreadAd(String[] thumbnails) {
        return hasThumbnailChanged(thumbnails);
    }

    public static void markAdRead(int position, String thumbnail) {
        // Stores the value that makes isAdUnread false for the same position and thumbnail.
        setThumbnail(position, thumbnail);
    }

    public static boolean isShowLyricTranslation() {
        return isShowLyricTranslate();
    }

    public static void setFlowFreeDialogTime(long time) {
        setLastFlowFreeDialogShowTime(time);
    }

    public static boolean shouldShowFlowFreeDialog() {
        // Same month-based check as isFlowFreeDialogDueThisMonth, paired with
        // setFlowFreeDialogTime.
        return isFlowFreeDialogDueThisMonth();
    }

    public static boolean shouldShowMiuiPrompt() {
        // Stays true until markMiuiPromptShown stores the checked flag.
        return shouldCheckMiUiSystem();
    }

    public static void markMiuiPromptShown() {
        markMiUiSystemChecked();
    }

    /** New fan income has come in; the drawer shows a bubble */
    public static boolean hasNewProfit() {
        return getPreferences().getBoolean("hasNewProfit", false);
    }

    public static void setHasNewProfit(boolean hasNew) {
        getPreferences().edit().putBoolean("hasNewProfit", hasNew).apply();
    }

    /** Opened from a topic link: straight to the posts page */
    public static boolean isTopicJumpEnabled() {
        return getPreferences().getBoolean("topicJump", false);
    }

    /** Bluetooth devices the user marked as not the car's */
    public static boolean isBluetoothDeviceIgnored(String address) {
        // Tests membership in the stored string set; with nothing stored, the empty default leaves
        // every address absent.
        return getPreferences().getStringSet("ignoredBluetoothDevices", Collections.<String>emptySet()).contains(address);
    }

    /** Bluetooth devices the user marked as the car's */
    public static boolean isBluetoothDeviceRemembered(String address) {
        return getPreferences().getStringSet("rememberedBluetoothDevices", Collections.<String>emptySet()).contains(address);
    }
}
