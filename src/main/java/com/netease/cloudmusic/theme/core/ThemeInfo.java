/*
 * Holds one theme's data as the server lists it. fromJson reads each field with a default, so keys
 * that are missing do not throw. After that, only the name and the two paid flags can change.
 * isUsing compares the id against the id saved by ThemeConstants, and getResourceDir builds the
 * theme's folder under THEME_DIR. The class is Serializable, so the whole object can be passed
 * around as one value.
 */
package com.netease.cloudmusic.theme.core;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A theme. id 0 official red, -1 official white, -2 own colour, -3 night mode; above 0 a downloaded theme, its resources under THEME_DIR/id/.
 */
public class ThemeInfo implements Serializable {
    /**
     * Fixed at 1 so that serialized copies stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String thumbnailUrl;
    /**
     * Never null: it starts empty and fromJson only adds to it.
     */
    private List<String> previewImages = new ArrayList<String>();
    private String price;
    private int points;
    private int size;
    private long productId;
    private long productType;
    private String productName;
    private long digitalAlbumId;
    private boolean digitalAlbum;
    private boolean digitalAlbumPaid;
    private boolean paid;
    private boolean vip;

    public ThemeInfo(int id) {
        this.id = id;
    }

    /** A theme as the server lists it. */
    public static ThemeInfo fromJson(JSONObject json) {
        // A missing id gives 0, which is the id of a built-in theme.
        ThemeInfo theme = new ThemeInfo(json.optInt("id"));
        // The null fallback makes a missing key come back as null instead of an empty string; the
        // other text fields below follow the same rule.
        theme.name = json.optString("name", null);
        theme.description = json.optString("description", null);
        theme.thumbnailUrl = json.optString("thumbnailUrl", null);
        JSONArray images = json.optJSONArray("previewImages");
        // The null check sits in the loop condition, so a missing previewImages array just leaves
        // the list empty.
        for (int i = 0; images != null && i < images.length(); i++) {
            theme.previewImages.add(images.optString(i));
        }
        // isNull is true both for a missing key and for a JSON null, so both cases give a null
        // price.
        theme.price = json.isNull("price") ? null : json.optString("price");
        // Missing numbers read as 0 and missing booleans as false, so an unlisted theme looks
        // free, not bought and not VIP.
        theme.points = json.optInt("points");
        theme.size = json.optInt("size");
        theme.productId = json.optLong("productId");
        theme.productType = json.optLong("productType");
        theme.productName = json.optString("productName", null);
        theme.digitalAlbumId = json.optLong("digitalAlbumId");
        theme.digitalAlbum = json.optBoolean("digitalAlbum");
        theme.digitalAlbumPaid = json.optBoolean("digitalAlbumPaid");
        theme.paid = json.optBoolean("paid");
        theme.vip = json.optBoolean("vip");
        return theme;
    }

    public int getId() {
        return id;
    }

    public int getThemeId() {
        return id;
    }

    public boolean isBuiltIn() {
        // Covers 0 and every negative id; any id of 1 or more is a downloaded theme.
        return id <= 0;
    }

    public boolean isUsing() {
        // Reads the saved preferences on every call, so the answer follows theme switches without
        // refreshing this object.
        return id == ThemeConstants.getCurrentThemeId();
    }

    /** A downloaded theme's resource folder, ending in the separator */
    public String getResourceDir() {
        // For id 12 this is THEME_DIR/12/ with a trailing separator, so file names can be appended
        // straight onto it.
        return ThemeConstants.THEME_DIR + File.separator + id + File.separator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public List<String> getPreviewImages() {
        // Returns the list itself, so a caller's changes to it change this theme.
        return previewImages;
    }

    public String getPrice() {
        return price;
    }

    public int getPoints() {
        return points;
    }

    public int getSize() {
        return size;
    }

    public long getProductId() {
        return productId;
    }

    public long getProductType() {
        return productType;
    }

    public String getProductName() {
        return productName;
    }

    public long getDigitalAlbumId() {
        return digitalAlbumId;
    }

    public boolean isDigitalAlbum() {
        return digitalAlbum;
    }

    public boolean isDigitalAlbumPaid() {
        return digitalAlbumPaid;
    }

    public void setDigitalAlbumPaid(boolean digitalAlbumPaid) {
        // Together with setPaid and setName, these are the only fields that can change after
        // creation.
        this.digitalAlbumPaid = digitalAlbumPaid;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isVip() {
        return vip;
    }
}
