/*
 * Serializable album model that holds metadata from list and detail responses and derives display
 * values from it. The alias and translated-name setters turn empty lists into null, so the naming
 * methods only check for null before merging the two lists, translations first. Image and
 * blur-image URLs are built lazily from imageDocId and cached in their fields, and getBlurImage
 * can also recover the doc id from the image URL's file name. Artist text comes from the single
 * artist field or from the artists list, and a static helper orders tracks by disc and then by
 * track number.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.api.ApiRequest;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.utils.ImageUrlUtils;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;
import com.netease.cloudmusic.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Album implements Serializable {
    private static final long serialVersionUID = -2059950663004154995L;
    private long id;
    private String name = "未知";
    private List<String> alias;
    private List<String> transNames;
    /**
     * Starts as an empty Artist because getArtistsName and getArtistsNameWithTransName call into
     * it without a null check whenever artists has at most one entry.
     */
    private Artist artist = new Artist();
    private String company;
    private long time;
    private int songSize;
    private int commentCount;
    private int shareCount;
    private long copyrightId;
    private long imageDocId;
    private String image;
    private String blurImage;
    private String language;
    private String description;
    private String categoryChar = "*";
    private List<MusicInfo> musics;
    private String threadId;
    private String briefDesc;
    /**
     * Used for names only when it has two or more entries; with fewer, the single artist field is
     * used instead.
     */
    private List<Artist> artists = new ArrayList<Artist>();

    private boolean isPaid;
    /**
     * Written only by setSaleStr; getSaleStr turns a null here into empty text.
     */
    private String saleStr;//已售

    private boolean onSale;


    private String type;
    private String subType;

    private boolean exclusive;

    private boolean locked;

    /**
     * Returns true as soon as one non-null track reports a fee song; a null track list, or one
     * with only null or free tracks, gives false.
     */
    public boolean hasFeeMusic() {
        if (musics != null) {
            for (MusicInfo musicInfo : musics) {
                if (musicInfo != null && musicInfo.isFeeSong()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Numeric album category codes; each one is mapped to a localized label in ALBUM_TYPE_INFO.
     */
    public interface TYPE {
        int LASTEST = 1;
        int TYPE_CHINA = 9;
        int TYPE_E_M = 11;
        int TYPE_MAINLAND = 12;
        int TYPE_HK_MC = 13;

        int TYPE_JPAN = 14;
        int TYPE_KOREA = 15;
    }

    /**
     * Filled once in the static initializer below with one label per TYPE code; lookups of any
     * other code return null from the HashMap.
     */
    public static Map<Integer, String> ALBUM_TYPE_INFO = new HashMap<Integer, String>();

    static {
        // Runs when the class first loads and reads each label through the application instance,
        // so that instance has to be reachable at that moment.
        ALBUM_TYPE_INFO.put(TYPE.LASTEST, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeLastest));
        ALBUM_TYPE_INFO.put(TYPE.TYPE_CHINA, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeChina));
        ALBUM_TYPE_INFO.put(TYPE.TYPE_E_M, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeEM));
        ALBUM_TYPE_INFO.put(TYPE.TYPE_MAINLAND, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeMainLand));
        ALBUM_TYPE_INFO.put(TYPE.TYPE_HK_MC, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeHkMc));
        ALBUM_TYPE_INFO.put(TYPE.TYPE_JPAN, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeJpan));
        ALBUM_TYPE_INFO.put(TYPE.TYPE_KOREA, NeteaseMusicApplication.getInstance().getString(R.string.albumTypeKorea));
    }

    public Album() {
    }

    /**
     * Sets only the identity and image doc id; getImage and getBlurImage later derive their URLs
     * from that doc id.
     */
    public Album(long id, String name, long imageDocId) {
        this.id = id;
        this.name = name;
        this.imageDocId = imageDocId;
    }

    public List<String> getAlias() {
        return alias;
    }

    /**
     * An empty list is stored as null, so readers need only a null check.
     */
    public void setAlias(List<String> alias) {
        if (alias == null || alias.size() == 0) {
            this.alias = null;
        } else {
            this.alias = alias;
        }
    }

    public List<String> getTransNames() {
        return transNames;
    }

    public void setTransNames(List<String> transNames) {
        if (transNames == null || transNames.size() == 0) {
            this.transNames = null;
        } else {
            this.transNames = transNames;
        }
    }

    /**
     * Appends the translated names and then the aliases to the given list, creating one if null,
     * and returns its first entry. A caller list that already holds items keeps them first, so one
     * of those is returned. Example: transNames ["T"], alias ["A"], empty list in: list becomes
     * ["T", "A"] and "T" is returned; with neither set, the result is null.
     */
    public String getFirstTransOrAliasName(ArrayList<String> transOrAliasNames) {
        if (transOrAliasNames == null) {
            transOrAliasNames = new ArrayList<>();
        }
        if (transNames != null) {
            transOrAliasNames.addAll(transNames);
        }
        if (alias != null) {
            transOrAliasNames.addAll(alias);
        }

        String suffix = null;
        if (transOrAliasNames != null && transOrAliasNames.size() > 0) {

            suffix = transOrAliasNames.get(0);
        }
        return suffix;
    }

    /**
     * Picks the first translation or alias as the suffix, then, when a keyword is given, swaps in
     * the first name containing it, ignoring case. With no match the default suffix stays.
     * Example: transNames ["Ta"], alias ["Bee"], keyword "be" gives suffix "Bee" and text "name
     * (Bee)".
     */
    public CharSequence getNameWithTransName(String keywork,boolean colorEnable) {
        ArrayList<String> transOrAliasNames = new ArrayList<>();
        String suffix = getFirstTransOrAliasName(transOrAliasNames);
        if (StringUtils.isNotBlank(keywork)) {
            for (String name : transOrAliasNames) {
                if (name.toLowerCase().contains(keywork.toLowerCase())) {
                    suffix = name;
                    break;
                }
            }
        }

        return Artist.geneNameAndSuffixWithColor(getName(), suffix, colorEnable);
    }

    public String getCategoryChar() {
        return categoryChar;
    }

    public void setCategoryChar(String categoryChar) {
        this.categoryChar = categoryChar;
    }

    public long getId() {
        return id;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds the CDN URL only when no image is set and imageDocId is non-zero, and caches it in
     * image, so a later setImageDocId has no effect once a URL is stored.
     */
    public String getImage() {
        if (StringUtils.isBlank(image) && imageDocId != 0) {
            image = ImageUrlUtils.buildCdnUrl(imageDocId);
        }

        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<MusicInfo> getMusics() {
        return musics;
    }

    public void setMusics(List<MusicInfo> musics) {
        this.musics = musics;
    }

    public int getSongSize() {
        return songSize;
    }

    public void setSongSize(int songSize) {
        this.songSize = songSize;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    /**
     * Example: artists with "A", null and "B" gives "A/B", since null entries are skipped; one or
     * no entries falls back to the artist field's name.
     */
    public String getArtistsName() {
        String name;

        if (artists == null || artists.size() <= 1) {
            name = artist.getName();
        } else {
            List<String> nameList = new ArrayList<String>();
            if (artists != null && artists.size() > 0) {
                for (int i = 0; i < artists.size(); i++) {
                    Artist artist = artists.get(i);
                    if (artist != null) {
                        nameList.add(artist.getName());
                    }
                }
            }
            name = StringUtils.join(nameList, "/");

            // Covers a list whose entries are all null or nameless, which would otherwise join to
            // blank text.
            if(StringUtils.isBlank(name)){
                name = NeteaseMusicApplication.getInstance().getString(R.string.unknown);
            }
        }

        return name;
    }


    /**
     * Same selection as getArtistsName, but each name carries its translation suffix; toString
     * turns each part into plain text before joining, and there is no fallback to the unknown
     * label.
     */
    public String getArtistsNameWithTransName(String keywork,boolean colorEnable) {
        String name;

        if(artists == null || artists.size() <= 1){
            name = artist.getNameWithTransName(keywork,colorEnable).toString();
        }else{
            List<String> nameList = new ArrayList<String>();
            if (artists != null && artists.size() > 0) {
                for (int i = 0; i < artists.size(); i++) {
                    Artist artist = artists.get(i);
                    if (artist != null) {
                        nameList.add(artist.getNameWithTransName(keywork,colorEnable).toString());
                    }
                }
            }
            name = StringUtils.join(nameList, "/");
        }

        return name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Locale.US keeps the doc id in ASCII digits whatever the device locale is.
     */
    public static String createBlruImageByDocId(long docId) {
        return ApiRequest.apiBase + String.format(Locale.US, "img/blur/%d", docId);
    }

    /**
     * Returns a stored blur URL as is; otherwise it needs a positive doc id, taken from imageDocId
     * or recovered from the image URL, and caches the URL it builds.
     */
    public String getBlurImage() {

        if (StringUtils.isBlank(blurImage)) {
            if (imageDocId <= 0) {
                // 从图片地址的文件名中解析出docId
                if (StringUtils.isNotBlank(image)) {
                    try {
                        // Takes the text between the last "/" and the last "."; for
                        // ".../109951.jpg" this gives 109951. A missing dot or a non-numeric name
                        // throws, and the catch below leaves imageDocId unchanged.
                        imageDocId = Long.parseLong(image.substring(image.lastIndexOf("/") + 1, image.lastIndexOf(".")));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                if (imageDocId <= 0) {
                    // Nothing is cached here, so the next call tries again, for example after
                    // setImage or setImageDocId.
                    return null;
                }
            }

            blurImage = createBlruImageByDocId(imageDocId);
        }
        return blurImage;
    }

    public void setBlurImage(String blurImage) {
        this.blurImage = blurImage;
    }

    /**
     * Overwrites blurImage with a URL on the dj path, built from the current imageDocId even when
     * it is 0; being non-blank, it is then returned as is by getBlurImage.
     */
    public void createBlurImageForPrivateCloudMusic(){
        blurImage = ApiRequest.apiBase + String.format(Locale.US, "dj/img/blur/%d", imageDocId);
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public long getCopyrightId() {
        return copyrightId;
    }

    public void setCopyrightId(long copyrightId) {
        this.copyrightId = copyrightId;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", alias=" + alias +
                ", transNames=" + transNames +
                ", artist=" + artist +
                ", company='" + company + '\'' +
                ", time=" + time +
                ", songSize=" + songSize +
                ", commentCount=" + commentCount +
                ", shareCount=" + shareCount +
                ", status=2131756283" +
                ", copyrightId=" + copyrightId +
                ", imageDocId=" + imageDocId +
                ", image='" + image + '\'' +
                ", blurImage='" + blurImage + '\'' +
                ", language='" + language + '\'' +
                ", description='" + description + '\'' +
                ", categoryChar='" + categoryChar + '\'' +
                ", musics=" + musics +
                ", threadId='" + threadId + '\'' +
                ", briefDesc='" + briefDesc + '\'' +
                ", exclusive=" + exclusive+
                '}';
    }


    public long getImageDocId() {
        return imageDocId;
    }

    public void setImageDocId(long imageDocId) {
        this.imageDocId = imageDocId;
    }

    /**
     * Sorts the given list in place; a null or empty list is left untouched.
     */
    public static void sortAlbumByCdAndNo(List<? extends MusicInfo> musics) {
        if (musics == null || musics.size() == 0) {
            return;
        }
        Collections.sort(musics, new Comparator<MusicInfo>() {
            @Override
            public int compare(MusicInfo musicInfo1, MusicInfo musicInfo2) {
                String cd1 = musicInfo1.getTrackCd();
                String cd2 = musicInfo2.getTrackCd();
                // A blank disc becomes "~", which compares above digits and letters, so tracks
                // without a disc go last. Discs compare as text, so "10" comes before "2".
                cd1 = StringUtils.isBlank(cd1) ? "~" : cd1;
                cd2 = StringUtils.isBlank(cd2) ? "~" : cd2;

                int no1 = musicInfo1.getTrackNo();
                int no2 = musicInfo2.getTrackNo();
                // Track number 0 becomes Integer.MAX_VALUE so unnumbered tracks follow numbered
                // ones on the same disc; for tracks 3 and 0, 3 - MAX_VALUE is negative, so track 3
                // comes first.
                no1 = no1 == 0 ? Integer.MAX_VALUE : no1;
                no2 = no2 == 0 ? Integer.MAX_VALUE : no2;

                int result;
                if (cd1.compareTo(cd2) > 0) {
                    return 1;
                } else if (cd1.compareTo(cd2) < 0) {
                    return -1;
                } else {
                    result = no1 - no2;
                }
                return result;
            }
        });
    }


    public boolean isPaid() {
        return isPaid;
    }

    public void setIsPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public String getSaleStr() {
        // Never returns null, so callers can show the value directly.
        return saleStr != null ? saleStr : "";
    }

    /**
     * A negative count leaves the previous text unchanged; type 10 selects the song-specific sold
     * text, any other type the general one, with the count formatted by formatCount.
     */
    public void setSaleStr(int saleCount, int type) {
        if (saleCount >= 0) {
            this.saleStr = NeteaseMusicApplication.getInstance().getString(type == 10 ?
                    R.string.alreadySoldSong : R.string.alreadySold, NeteaseMusicUtils.formatCount(saleCount));
        }
    }

    /**
     * 是否需要显示专辑的售卖信息
     */
    public boolean needShowAlbumSaleInfo() {
        return isOnSale();
    }

    public boolean isOnSale() {
        return onSale;
    }

    public void setOnSale(boolean onSale) {
        this.onSale = onSale;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Only an array of exactly seven values is applied; any other length or null changes nothing.
     * Slot 0 and slot 1 are flags equal to 1, slot 2 with slot 6 feed setSaleStr, and slots 3 and
     * 5 are the comment and share counts.
     */
    public void setAlbumDynamicInfo(int[] result) {
        if (result != null && result.length == 7) {
            setOnSale(result[0] == 1);
            setIsPaid(result[1] == 1);
            setSaleStr(result[2], result[6]);
            setCommentCount(result[3]);
            setShareCount(result[5]);
        }
    }


    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

}
