/*
 * Keeps a key/value properties file under the app's base directory in memory. The constructor
 * reads it once, and getValue and setValue work only on that in-memory copy. Nothing reaches disk
 * until save or flush rewrites the whole file.
 */
package com.netease.cloudmusic.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ConfigFile {
    private static final String configFilePath = com.netease.cloudmusic.AppConstants.BASE_DIR
            + File.separator + "cloudmusic.config";
    /**
     * Created lazily by getInstance, but the constructor is public, so other code can make
     * separate instances, each loading its own copy from disk.
     */
    private static ConfigFile instance = null;
    private Properties properties;

    public static ConfigFile getInstance() {
        if (instance == null) {
            instance = new ConfigFile();
        }
        return instance;
    }

    public ConfigFile() {
        load();
    }

    private Properties load() {
        properties = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFilePath);
            properties.load(fis);
        } catch (Exception e) {
            // a missing or unreadable config file leaves the properties empty
        } finally {
            StreamUtils.closeQuietly(fis);
        }
        return properties;
    }

    public void save() {
        FileOutputStream os = null;
        try {
            // Passing append false truncates the file, so after a save it holds exactly the
            // current in-memory properties.
            os = new FileOutputStream(configFilePath, false);
            properties.store(os, "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(os);
        }
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }

    public ConfigFile setValue(String key, String val) {
        properties.put(key, val);
        return this;
    }

    public void flush() {
        save();
    }
}
