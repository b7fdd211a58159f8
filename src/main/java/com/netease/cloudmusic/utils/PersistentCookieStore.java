/*
 * Keeps HTTP cookies in memory and mirrors them as one JSON string in a SharedPreferences file, so
 * that several processes can share them. Every read or write runs as a CookieTask through
 * runWithFileLock, which holds the class monitor and a lock on a separate "cookieLock" file while
 * the task runs. Before changing or returning cookies, the store compares the preferences file's
 * modification time with lastModified and reloads when another writer has touched it. saveCookies
 * rewrites the whole list, and loading passes each entry through replaceCookie, so expired and
 * duplicate entries are dropped on the way in.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.mam.org.apache.http.client.CookieStore;
import com.netease.mam.org.apache.http.cookie.Cookie;
import com.netease.mam.org.apache.http.cookie.CookieIdentityComparator;
import com.netease.mam.org.apache.http.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentCookieStore implements CookieStore {

    private static PersistentCookieStore instance;
    private static final String TAG = PersistentCookieStore.class.getName();

    /**
     * Replaced by a new list on each loadCookies, so no reference to it should be held across a
     * reload.
     */
    private List<Cookie> cookies;
    private String storageName = "cookie_storage";
    /**
     * Only its modification time is read, to notice writes made by other processes.
     */
    private File storageFile;
    /**
     * Cookies the comparator rates equal (same name, domain and path) count as one entry.
     */
    private CookieIdentityComparator comparator;
    private FileChannel lockChannel;
    /**
     * Starts at 0 and is set only in reloadIfChanged, so the first check after construction
     * reloads once whenever the file exists; File.lastModified returns 0 only when it is missing
     * or unreadable.
     */
    private long lastModified;

    private PersistentCookieStore() {

        cookies = new ArrayList<>();
        comparator = new CookieIdentityComparator();

        try {
            lockChannel = new RandomAccessFile(NeteaseMusicApplication.getInstance().getFilesDir() + File
                    .separator + "cookieLock", "rw")
                    .getChannel();
            // Context.getSharedPrefsFile is looked up reflectively to get the exact path of the
            // preferences file; if the lookup or call fails, storageFile stays null.
            Method getSharedPrefsFile = Context.class.getMethod("getSharedPrefsFile", String.class);
            getSharedPrefsFile.setAccessible(true);
            storageFile = (File) getSharedPrefsFile.invoke(NeteaseMusicApplication.getInstance(), storageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback path <dataDir>/shared_prefs/cookie_storage.xml, the directory SharedPreferences
        // keeps its files in.
        if (storageFile == null) {
            storageFile = new File(NeteaseMusicApplication.getInstance().getApplicationInfo().dataDir,
                    "shared_prefs" + File.separator + storageName + ".xml");
        }

        runWithFileLock(new CookieTask() {
            @Override
            public void execute() {
                loadCookies();
            }
        }, false);
    }

    public synchronized static PersistentCookieStore getInstance() {
        if (instance == null) {
            instance = new PersistentCookieStore();
        }
        return instance;
    }

    private void runWithFileLock(CookieTask task, boolean blocking) {

        // 先获取同一进程内下的锁，再锁文件，避免进程内的线程阻塞于文件锁，但是可能锁文件但却已经得不到锁
        synchronized (PersistentCookieStore.class) {
            FileLock lock = null;

            try {
                // The third argument is FileChannel's shared flag, so blocking=true takes an
                // exclusive lock for writers and blocking=false a shared one for readers; lock()
                // waits in both cases. If lockChannel is null or the call fails, lock stays null.
                lock = lockChannel.lock(0, Long.MAX_VALUE, !blocking);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The task still runs when the file could not be locked; its failures are swallowed
            try {
                task.execute();
            } catch (Throwable e) {
            } finally {
                try {
                    if (lock != null) lock.release();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Reloads first so the change merges into what other processes saved, and writes only when
     * replaceCookie reports a change; adding an already-expired cookie that was not stored leaves
     * the file untouched.
     */
    @Override
    public synchronized void addCookie(final Cookie cookie) {

        runWithFileLock(new CookieTask() {
            @Override
            public void execute() {
                reloadIfChanged();
                if (replaceCookie(cookie)) {
                    saveCookies();
                }
            }
        }, true);
    }

    /**
     * Runs only inside locked tasks; lastModified is updated before loading, so the next check
     * compares against the time just seen.
     */
    final void reloadIfChanged() {
        if (lastModified != storageFile.lastModified()) {
            Log.d(TAG, ">>>hasFileChangedUnexpectedly:" + lastModified + "," + storageFile.lastModified());
            lastModified = storageFile.lastModified();
            loadCookies();
        }
    }

    /**
     * Returns whether the list changed. Example: a stored "sid" for domain x matches a new "sid"
     * for x; the old one is removed and the new one added unless expired, returning true either
     * way. A new expired cookie with no match, or null, returns false.
     */
    private boolean replaceCookie(Cookie cookie) {

        if (cookie != null) {
            boolean replacedExisting = false;
            Iterator iter = cookies.iterator();
            while (iter.hasNext()) {
                Cookie currentCookie = (Cookie) iter.next();
                if (comparator.compare(currentCookie, cookie) == 0) {
                    iter.remove();
                    replacedExisting = true;
                    break;
                }
            }
            if (cookie.isExpired(new Date())) {
                return replacedExisting;
            }
            cookies.add(cookie);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the empty list even when no cookies were held.
     */
    @Override
    public synchronized void clear() {

        runWithFileLock(new CookieTask() {
            @Override
            public void execute() {
                if (cookies.size() > 0) {
                    cookies.clear();
                }
                saveCookies();
            }
        }, true);
    }

    @Override
    public synchronized boolean clearExpired(final Date date) {

        if (date == null) {
            return false;
        }
        // A one-element array lets the anonymous task hand its result back out.
        final boolean[] purged = {false};

        runWithFileLock(new CookieTask() {
            @Override
            public void execute() {
                reloadIfChanged();
                boolean removed = false;
                for (Iterator it = cookies.iterator(); it.hasNext(); ) {
                    if (((Cookie) it.next()).isExpired(date)) {
                        it.remove();
                        removed = true;
                    }
                }
                if (removed) {
                    saveCookies();
                }
                purged[0] = removed;
            }
        }, true);

        // True only when at least one expired cookie was removed.
        return purged[0];
    }

    @Override
    public synchronized List<Cookie> getCookies() {

        // The timestamp is compared before any lock is taken, so an unchanged file costs no
        // locking; reloadIfChanged checks again under the shared lock.
        if (lastModified != storageFile.lastModified()) {
            runWithFileLock(new CookieTask() {
                @Override
                public void execute() {
                    reloadIfChanged();
                }
            }, false);
        }
        // Hands out a read-only copy, so later changes to the store don't show in it and callers
        // can't change the store through it.
        return Collections.unmodifiableList(new CopyOnWriteArrayList(cookies));
    }

    /**
     * Skips cookies that fail to serialize, clears the preferences so "cookies" is the only key,
     * and commits synchronously. lastModified is not updated, so the next reloadIfChanged rereads
     * the file just written.
     */
    final void saveCookies() {

        JSONArray array = new JSONArray();
        for (Cookie cookie : cookies) {
            try {
                array.put(cookieToJson(cookie));
            } catch (JSONException e) {
                Log.w(TAG, "Discarded unjsonizable cookie. name='" + cookie.getName() + "'", e);
            }
        }
        SharedPreferences.Editor editor = PrefsUtils.getPreferences(storageName).edit();
        editor.clear();
        editor.putString("cookies", array.toString());
        editor.commit();
    }

    /**
     * A missing key reads as "[]", giving an empty list. A JSON error stops the loop but keeps the
     * cookies parsed before it.
     */
    private void loadCookies() {

        cookies = new ArrayList<>();
        SharedPreferences prefs2 = PrefsUtils.getPreferences(storageName);
        String cookiesJson = prefs2.getString("cookies", "[]");

        try {
            JSONArray array = new JSONArray(cookiesJson);
            for (int i = 0; i < array.length(); i++) {
                replaceCookie(parseCookie(array.getString(i)));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Malformed cookie storage string. nothing loaded.", e);
        }
    }

    /**
     * Work run by runWithFileLock while the class monitor and, when obtained, the file lock are
     * held.
     */
    interface CookieTask {
        /**
         * Cookie读写存储操作。
         */
        void execute();
    }

    /**
     * "name" and "value" are required and throw JSONException when absent; comment and domain fall
     * back to null, path to "", secure to false and version to 0. With no "expiryDate" the cookie
     * has no expiry, which isExpired never reports as expired.
     */
    private BasicClientCookie parseCookie(String cookieJsonStr) throws JSONException {

        JSONObject item = new JSONObject(cookieJsonStr);
        BasicClientCookie cookie = new BasicClientCookie(item.getString("name"), item.getString("value"));

        cookie.setComment(item.optString("comment", null));
        cookie.setDomain(item.optString("domain", null));

        if (item.has("expiryDate")) {
            cookie.setExpiryDate(new Date(item.getLong("expiryDate")));
        } else {
            cookie.setExpiryDate(null);
        }

        cookie.setPath(item.optString("path"));
        cookie.setSecure(item.optBoolean("secure"));
        cookie.setVersion(item.optInt("version"));

        return cookie;
    }

    /**
     * Expiry is stored as epoch milliseconds and omitted when null; org.json's put drops a key
     * whose value is null, so a null comment or domain is absent and reads back as null.
     */
    private JSONObject cookieToJson(Cookie c) throws JSONException {

        JSONObject jo = new JSONObject();
        jo.put("name", c.getName());
        jo.put("value", c.getValue());
        jo.put("comment", c.getComment());
        jo.put("domain", c.getDomain());

        if (c.getExpiryDate() != null) {
            jo.put("expiryDate", c.getExpiryDate().getTime());
        }

        jo.put("path", c.getPath());
        jo.put("secure", c.isSecure());
        jo.put("version", c.getVersion());

        return jo;
    }
}
