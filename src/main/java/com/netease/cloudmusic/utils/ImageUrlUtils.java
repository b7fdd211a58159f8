/*
 * Builds image request URLs by adding resize, format and quality query parameters to an image URL,
 * and maps images and songs to paths in the local cache directories. Thumbnail URLs flow through
 * getThumbnailUri, while server-side "param" URLs flow through getParamUri. The shared cdnHosts
 * list, filled once by the static block, is used in two ways: stripCdnHost removes those hosts
 * from URLs so cache file names do not depend on the host, and buildCdnUrl spreads ids across
 * them.
 */
package com.netease.cloudmusic.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageUrlUtils {
    /**
     * Holds two host names, added in order by the static initializer; stripCdnHost and buildCdnUrl
     * both read it.
     */
    public static List<String> cdnHosts;

    /**
     * Returns null for a blank url, unlike getThumbnailUrl, which returns an empty string.
     */
    public static String getImageUrl(String url, int width, int height, int quality, String crop) {
        Uri uri = getImageUri(url, width, height, quality, crop);
        return uri != null ? uri.toString() : null;
    }

    public static Uri getImageUri(String url, int width, int height, int quality, String crop) {
        return getThumbnailUri(url, width, height, quality, crop);
    }

    /**
     * For example, width 200, height 100, null crop and quality 0 give
     * imageView=1&thumbnail=200z100&type=webp&quality=80 appended to the url.
     */
    public static Uri getThumbnailUri(String url, int width, int height, int quality, String crop) {
        if (StringUtils.isNotBlank(url)) {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon().appendQueryParameter("imageView", "1");
            if (width > 0 && height > 0) {
                // A blank crop, not only a null one, falls back to "z" here.
                if (!StringUtils.isNotBlank(crop)) {
                    crop = "z";
                }
                // The thumbnail parameter is added only when both sides are positive, so a zero or
                // negative size keeps the image at full size but still sets type and quality.
                builder.appendQueryParameter("thumbnail", String.format(Locale.US, "%d%s%d", new Object[]{Integer.valueOf(width), crop, Integer.valueOf(height)}));
            }
            Uri.Builder builder2 = builder.appendQueryParameter("type", "webp");
            StringBuilder stringBuilder = new StringBuilder();
            if (quality == 0) {
                quality = 80;
            }
            // builder2 is the same builder, because appendQueryParameter returns it, so the
            // quality parameter is included in the build on the next line.
            builder2.appendQueryParameter("quality", stringBuilder.append(quality).append("").toString()).build();
            uri = builder.build();
            return uri;
        }
        return null;
    }

    public static String getThumbnailUrl(String url, int width, int height, int quality, String crop) {
        Uri uri = getThumbnailUri(url, width, height, quality, crop);
        return uri == null ? "" : uri.toString();
    }

    /**
     * Leaves the URL unchanged when it already carries a "param" query parameter or when a size is
     * not positive, so calling it twice does not add the parameter twice.
     */
    public static Uri getParamUri(String url, int width, int height, int quality, String crop) {
        Uri retVal = null;
        if (StringUtils.isBlank(url)) {
            return retVal;
        }
        retVal = Uri.parse(url);
        if (width > 0 && height > 0 && retVal.getQueryParameter("param") == null) {
            Uri.Builder builder = retVal.buildUpon();
            Object[] formatArgs = new Object[3];
            formatArgs[0] = Integer.valueOf(width);
            // Only a null crop becomes "z"; an empty string is kept, so the result looks like
            // "200100".
            formatArgs[1] = crop == null ? "z" : crop;
            formatArgs[2] = Integer.valueOf(height);
            builder.appendQueryParameter("param", String.format(Locale.US, "%d%s%d", formatArgs));
            // Quality 0 leaves the parameter out entirely, rather than defaulting it to 80 as the
            // thumbnail path does.
            if (quality != 0) {
                builder.appendQueryParameter("quality", String.valueOf(quality));
            }
            retVal = builder.build();
        }
        return retVal;
    }

    public static String getParamUrl(String url, int width, int height, int quality, String crop) {
        Uri uri = getParamUri(url, width, height, quality, crop);
        return uri == null ? "" : uri.toString();
    }

    public static String getDefaultThumbnailUrl(String uri, int width, int height) {
        return getThumbnailUrl(uri, width, height, 100, "x");
    }

    public static String getThumbnailUrlNoQuality(String uri, int width, int height) {
        return getThumbnailUrlWithQuality(uri, width, height, 0);
    }

    public static String getThumbnailUrlWithQuality(String uri, int width, int height, int quality) {
        return getImageUrl(uri, width, height, quality, "z");
    }

    public static String getCachePathById(long musicId) {
        return AppConstants.songCacheDir + File.separator + musicId;
    }

    /**
     * Stripping the host first makes the same image on either CDN host map to one cache file.
     */
    public static String getCachePathByUrl(String url) {
        return AppConstants.coverCacheDir + File.separator + NeteaseMusicUtils.encodeFileName(stripCdnHost(url));
    }

    public static String stripCdnHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null && cdnHosts.contains(uri.getHost())) {
            // Cuts at the first occurrence of the host string, which is the authority part for a
            // standard http URL.
            return url.substring(url.indexOf(uri.getHost()) + uri.getHost().length());
        }
        return url;
    }

    public static String getAlbumCoverPath(Album album) {
        return getImageCachePath(album.getName() + "_" + album.getImageDocId(), false);
    }

    public static String getImageCachePath(String baseName, boolean unique) {
        return getImageCachePathWithSuffix(baseName, unique, null);
    }

    public static String getImageCachePathWithSuffix(String baseName, boolean unique, String suffix) {
        if (suffix == null) {
            suffix = ".jpg";
        }
        if (unique) {
            // With unique set, "cover" becomes "cover_<current millis>.jpg", so repeated saves get
            // different files.
            baseName = baseName + "_" + System.currentTimeMillis() + suffix;
        } else {
            baseName = baseName + suffix;
        }
        if (NeteaseMusicUtils.needsFileNameFix(baseName)) {
            baseName = NeteaseMusicUtils.fixFileName(baseName);
        }
        return AppConstants.imageCacheDir + File.separator + baseName;
    }

    /**
     * The icon is requested as a square whose side is the pixel size of the dimension resource.
     */
    public static String getArtistIconUrl(long artistId) {
        int iconlen = NeteaseMusicApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.localMusicOtherIconSize2);
        return getParamUrl(ApiRequest.apiBase + "artist/getpic/" + artistId, iconlen, iconlen, 0, "z");
    }

    public static String getEncodedCachePath(String equalizerSign) {
        return AppConstants.fileCacheDir + File.separator + NeteaseMusicUtils.encodeFileName(equalizerSign);
    }

    public static String buildCdnUrl(long coverId) {
        String obfuscatedId = NeteaseMusicUtils.obfuscateId(String.valueOf(coverId));
        // The host is picked by coverId modulo the host count; for example, id 7 with two hosts
        // uses index 1, the second host.
        return String.format("http://%s/", cdnHosts.get((int) (coverId % ((long) cdnHosts.size())))) + obfuscatedId + "/" + coverId + ".jpg";
    }

    /**
     * Returns "" when the string is not a valid long.
     */
    public static String getCdnUrlFromString(String idString) {
        try {
            return buildCdnUrl(Long.parseLong(idString));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The query is appended directly, so apiBase must not already hold a query string.
     */
    public static String getAlbumPicUrl(long albumId, int width, int height) {
        return ApiRequest.apiBase + "album/getpic/" + albumId + "?param=" + width + "x" + height;
    }

    public static String getSongPicUrl(long songId, int width, int height) {
        return ApiRequest.apiBase + "song/getpic/" + songId + "?param=" + width + "x" + height;
    }

    public static String getArtistPicUrl(long artistId) {
        return ApiRequest.apiBase + "artist/getpic/" + artistId;
    }

    /**
     * Takes the digits between the last "/" before the first ".jpg" and that ".jpg", so
     * ".../x/12345.jpg" gives 12345. It returns 0 for blank input, a missing ".jpg" or slash, or a
     * non-numeric segment.
     */
    public static long parseIdFromUrl(String imageUrl) {
        if (StringUtils.isBlank(imageUrl)) {
            return 0;
        }
        int i = imageUrl.indexOf(".jpg");
        if (i == -1) {
            return 0;
        }
        int slash = imageUrl.lastIndexOf("/", i);
        if (slash == -1) {
            return 0;
        }
        try {
            return Long.parseLong(imageUrl.substring(slash + 1, i));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    static {
        // Runs at class load, so cdnHosts is filled before any static method reads it.
        cdnHosts = new ArrayList(2);
        for (int i = 1; i <= 2; i++) {
            cdnHosts.add(String.format(Locale.US, "p%d.music.126.net", new Object[]{Integer.valueOf(i)}));
        }
    }

    public static String getResizedUrl(String url, int width, int height) {
        return getThumbnailUrlNoQuality(url, width, height);
    }

    public static String getResizedImageUrl(String url, int width, int height) {
        return getThumbnailUrlNoQuality(url, width, height);
    }

    public static String getArtistImageUrl(long artistId) {
        return getArtistPicUrl(artistId);
    }

    public static long parseDocId(String imageUrl) {
        return parseIdFromUrl(imageUrl);
    }
}
